package ralvolin.free.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ralvolin.free.shoppingcart.database.FirebaseDB;
import ralvolin.free.shoppingcart.single_cart.CartItem;

/** Shared set-up of the app's tests: clean stand-ins, the host's answers, and screen changes. */
public abstract class AppTest {
    private final List<ActivityController<?>> started = new ArrayList<>();
    /** The Play Store's billing service, bound for the app as the store would be on a phone. */
    protected IInAppBillingService.Stub playStore;

    @Before
    public void resetStandIns() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("").removeValue();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit().clear().commit();
        playStore = new IInAppBillingService.Stub(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), playStore);
        idle();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        idle();
    }

    /** Runs what the main looper has due within the next frames: callbacks, layout, short delays. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** The texts of each shown row of a list, joined by " | " within a row. */
    protected static List<String> rows(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).substring(3));
        return rows;
    }

    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The result intent of the host's Google sign-in screen for that account. */
    protected static Intent accountResult(String email) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
    }

    protected static String signIn(String email) {
        String idToken = GoogleSignIn.accountOf(accountResult(email)).getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static RecyclerView board(MainActivity main) {
        return main.findViewById(R.id.activityBoardRecycler);
    }

    protected static void addCart(String name, String userId, long lastEdit) {
        FirebaseDB.INSTANCE.addCart(new Cart(null, name, userId, 1L, lastEdit), null);
        idle();
    }

    /** What the database holds under the query now. */
    protected static DataSnapshot read(Query query) {
        DataSnapshot[] result = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** Signs the user in with one cart, Groceries, holding Milk 2 x 1.5 and Eggs 1 x 2.25; returns its id. */
    protected String cartWithItems(String email) {
        String uid = signIn(email);
        addCart("Groceries", uid, -1);
        String cartId = read(FirebaseDB.INSTANCE.findCartByUserId(uid)).getChildren().iterator().next().getKey();
        FirebaseDB.INSTANCE.addItem(cartId, new CartItem(null, "Milk", 2, 1.5f), null);
        FirebaseDB.INSTANCE.addItem(cartId, new CartItem(null, "Eggs", 1, 2.25f), null);
        idle();
        return cartId;
    }

    /** Opens the Groceries cart of cartWithItems from the user's board. */
    protected MainActivity openCart(String email) {
        cartWithItems(email);
        MainActivity main = openBoard(email);
        board(main).getChildAt(0).performClick();
        idle();
        return main;
    }

    /** Signs the user in and opens the board, as the launcher does for a signed-in user. */
    protected MainActivity openBoard(String email) {
        signIn(email);
        launch(LaunchActivity.class, null);
        return follow(MainActivity.class);
    }

    /** The fragment that the main screen's navigation shows now. */
    protected static Fragment shownScreen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activityMainNavHost).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the app asked Android for last, after checking which it is. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }
}
