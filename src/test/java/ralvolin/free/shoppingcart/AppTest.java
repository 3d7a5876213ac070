package ralvolin.free.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up of the app's tests: clean stand-ins, the host's answers, and screen changes. */
public abstract class AppTest {
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void resetStandIns() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("").removeValue();
        idle();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
