/*
 * Runs the launcher once signed out and once signed in, then uses follow to check which activity
 * it asked Android to start next. The AppTest set-up signs out before each test, so the first case
 * starts with no user.
 */
package ralvolin.free.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralvolin.free.shoppingcart.board.BoardFragment;
import ralvolin.free.shoppingcart.login.LoginActivity;

/** The launcher routes a signed-out user to the login screen and a signed-in one to the board. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void signedOutReachesLogin() {
        // A null intent starts the launcher the same way the home screen would.
        launch(LaunchActivity.class, null);
        LoginActivity login = follow(LoginActivity.class);
        // texts begins each found text with " | ", so the line reads as the screen name followed
        // by its visible texts.
        System.out.println("Screen reached: " + login.getClass().getSimpleName() + texts(login.getWindow().getDecorView()));
        assertTrue(login.findViewById(R.id.signInButton).isShown());
    }

    @Test
    public void signedInReachesBoard() {
        // Signing in before launching gives FirebaseAuth a current user when the launcher checks
        // for one.
        signIn("ann@mail.example");
        launch(LaunchActivity.class, null);
        MainActivity main = follow(MainActivity.class);
        assertTrue(shownScreen(main) instanceof BoardFragment);
        // The board shows the signed-in account's e-mail, which proves it opened for that user.
        assertEquals("ann@mail.example", ((TextView) main.findViewById(R.id.activityBoardUserEmail)).getText().toString());
    }
}
