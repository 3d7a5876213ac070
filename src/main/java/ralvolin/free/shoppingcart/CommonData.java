package ralvolin.free.shoppingcart;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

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
     * The signed-in user's id, read at each call so that it follows sign-in and log out; null
     * while no user is signed in.
     */
    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

}
