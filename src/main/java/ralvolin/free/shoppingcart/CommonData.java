package ralvolin.free.shoppingcart;

import com.google.firebase.auth.FirebaseAuth;

public class CommonData {
    public static final String CARTS_REF_KEY = "carts";
    public static final String ITEMS_REF_KEY = "items";

    public static final String CARTS_REF_USERS = "users";
    public static final String CARTS_SHARED_KEY = "carts_shared";
    public static final String CARTS_SHARED_ACCESS_KEY = "carts_shared_access_key";

    public static final String CART_DATABASE = "cart_database";
    public static final String SKU_ADS = "remove_ads_1.0";
    public static final String SKU_CARTS_LIMIT = "unlock_carts_limit_1.0";


    /**
     * Read once when CommonData is first loaded. A user must already be signed in then, or
     * getCurrentUser() is null and class loading fails. Later sign-ins don't change it.
     */
    public static final String USER_ID = FirebaseAuth.getInstance().getCurrentUser().getUid();
    public static final String USER_EMAIL = FirebaseAuth.getInstance().getCurrentUser().getEmail();

}
