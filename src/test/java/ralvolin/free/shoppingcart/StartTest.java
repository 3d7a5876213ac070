package ralvolin.free.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralvolin.free.shoppingcart.board.BoardFragment;
import ralvolin.free.shoppingcart.login.LoginActivity;

/** J1: the launcher routes a signed-out user to the login screen and a signed-in one to the board. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void signedOutReachesLogin() {
        launch(LaunchActivity.class, null);
        LoginActivity login = follow(LoginActivity.class);
        System.out.println("Screen reached: " + login.getClass().getSimpleName() + texts(login.getWindow().getDecorView()));
        assertTrue(login.findViewById(R.id.signInButton).isShown());
    }

    @Test
    public void signedInReachesBoard() {
        signIn("ann@mail.example");
        launch(LaunchActivity.class, null);
        MainActivity main = follow(MainActivity.class);
        Fragment shown = main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof BoardFragment);
        assertEquals("ann@mail.example", ((TextView) main.findViewById(R.id.activityBoardUserEmail)).getText().toString());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
