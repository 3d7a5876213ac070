/*
 * Drives the login screen under Robolectric. A tap on sign-in with the privacy box unchecked shows
 * a toast and starts nothing. Once the box is checked, pressing Continue starts the Google sign-in
 * intent, and the test feeds that intent's result back through the activity's shadow. A successful
 * result signs the named account into FirebaseAuth and leads to the board, which shows the same
 * e-mail. A cancelled result leaves no user and shows an error toast. The screen's privacy link
 * opens the policy in a browser.
 */
package ralvolin.free.shoppingcart.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ralvolin.free.shoppingcart.AppTest;
import ralvolin.free.shoppingcart.MainActivity;
import ralvolin.free.shoppingcart.R;

/** Sign in with Google from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /** Taps the sign-in button's face, the view that a user touches. */
    private static void tapSignIn(LoginActivity login) {
        ((ViewGroup) login.findViewById(R.id.signInButton)).getChildAt(0).performClick();
    }

    /** Checks the privacy box, presses sign-in and Continue; returns the sign-in screen asked for. */
    private ShadowActivity.IntentForResult requestSignIn(LoginActivity login) {
        ((CheckBox) login.findViewById(R.id.sign_in_checkbox)).setChecked(true);
        tapSignIn(login);
        // Continue is the dialog's positive action, so the started request is read only after
        // pressing it.
        press(latestDialog(), DialogAction.POSITIVE);
        // Each call takes the next recorded request from the shadow, or gives null when none is
        // left.
        return shadowOf(login).getNextStartedActivityForResult();
    }

    @Test
    public void signInWithGoogleOpensTheBoard() {
        LoginActivity login = launch(LoginActivity.class, null);
        // The privacy box is still unchecked, so this tap must show the toast and start nothing.
        tapSignIn(login);
        assertEquals("Please confirm that you've read our privacy policy", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        ShadowActivity.IntentForResult signIn = requestSignIn(login);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // The OK result carries the chosen account. idleFor then runs whatever the main looper has
        // queued within one second, so the sign-in callbacks finish before the checks.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, accountResult("bob@mail.example"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("bob@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The board must be the next screen, and it must show the signed-in e-mail.
        MainActivity main = follow(MainActivity.class);
        assertEquals("bob@mail.example", ((TextView) main.findViewById(R.id.activityBoardUserEmail)).getText().toString());
    }

    @Test
    public void failedSignInAndPrivacyLink() {
        LoginActivity login = launch(LoginActivity.class, null);
        // Tries the failure twice on the same activity, once with an empty intent and once with no
        // intent at all. This also proves that a second request still works after a failed one.
        for (Intent data : new Intent[] {new Intent(), null}) {
            ShadowActivity.IntentForResult signIn = requestSignIn(login);
            shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, data);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Couldn't login with Google", ShadowToast.getTextOfLatestToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            // Zero tolerance: the sign-in button must be fully opaque again after the failure.
            assertEquals(1f, login.findViewById(R.id.signInButton).getAlpha(), 0f);
        }

        // The login screen's policy link fires a VIEW intent for the policy page.
        login.findViewById(R.id.signInPrivacyPolicy).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy-policy.example/policy", browser.getDataString());
    }
}
