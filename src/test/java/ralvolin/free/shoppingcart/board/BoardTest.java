/*
 * Checks the board against the Firebase database through real screens. It covers listing only the
 * signed-in user's carts, creating carts through the FAB dialog up to a limit of three and past it
 * after a purchase, and opening a cart with its items and total. It also covers keeping the list
 * live after Google linking succeeds or fails, and deleting a cart together with its items.
 * Database contents are read back directly with read and the FirebaseDB queries, not only from the
 * screen.
 */
package ralvolin.free.shoppingcart.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.firebase.database.DataSnapshot;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralvolin.free.shoppingcart.AppTest;
import ralvolin.free.shoppingcart.Cart;
import ralvolin.free.shoppingcart.CommonData;
import ralvolin.free.shoppingcart.MainActivity;
import ralvolin.free.shoppingcart.R;
import ralvolin.free.shoppingcart.database.FirebaseDB;
import ralvolin.free.shoppingcart.fab_to_dialog.DialogActivity;
import ralvolin.free.shoppingcart.single_cart.CartFragment;

/** The board of carts. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest extends AppTest {
    /**
     * A fixed lastEdit in epoch milliseconds. The board formats it with the default DateFormat
     * date instance, so the expected text is built the same way and follows the test locale.
     */
    private static final long EDITED = 1_700_000_000_000L;

    /** The names of the user's carts as the database holds them. */
    private static List<String> storedCarts(String userId) {
        List<String> names = new ArrayList<>();
        // The names come in the order the query returns the children, which is the order the
        // asserts expect.
        for (DataSnapshot child : read(FirebaseDB.INSTANCE.findCartByUserId(userId)).getChildren()) {
            names.add(child.getValue(Cart.class).getName());
        }
        return names;
    }

    @Test
    public void boardListsTheUsersCarts() {
        String otherId = signIn("other@mail.example");
        // A cart belonging to another user, added first, must not show on this user's board.
        addCart("Not mine", otherId, -1);
        String uid = signIn("ann@mail.example");
        addCart("Groceries", uid, -1);
        // A lastEdit of -1 shows "Never edited", while a real time shows the formatted date.
        addCart("Hardware", uid, EDITED);

        MainActivity main = openBoard("ann@mail.example");
        assertEquals(Arrays.asList("Groceries | Never edited",
                "Hardware | Last edit: " + DateFormat.getDateInstance().format(EDITED)), rows(board(main)));

        // The first board is closed before another user's board opens.
        closeScreens();
        assertEquals(Arrays.asList("Not mine | Never edited"), rows(board(openBoard("other@mail.example"))));
    }

    /** Presses the board's FAB, types the name and presses create; returns the dialog screen. */
    private DialogActivity createCart(MainActivity main, String name) {
        main.findViewById(R.id.activityBoardFab).performClick();
        DialogActivity dialog = follow(DialogActivity.class);
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(name);
        dialog.findViewById(R.id.dialogButton).performClick();
        idle();
        return dialog;
    }

    @Test
    public void createCartUpToTheLimitThenUnlock() {
        MainActivity main = openBoard("ann@mail.example");
        String uid = CommonData.getUserId();
        // An empty name keeps the dialog open and stores nothing.
        assertFalse(createCart(main, "").isFinishing());
        assertEquals(Collections.emptyList(), storedCarts(uid));

        for (String name : Arrays.asList("One", "Two", "Three")) assertTrue(createCart(main, name).isFinishing());
        assertEquals(Arrays.asList("One", "Two", "Three"), storedCarts(uid));
        assertEquals(3, rows(board(main)).size());

        // A fourth cart goes over the limit of three: the dialog stays open and shows the limit
        // message.
        DialogActivity fourth = createCart(main, "Four");
        assertFalse(fourth.isFinishing());
        assertEquals("Limit of cart reached", latestDialog().getTitleView().getText().toString());
        press(latestDialog(), DialogAction.POSITIVE);
        // Accepting the dialog gives the billing intent sender, and sending it starts the purchase
        // screen for the unlock item. The cart count stays at 3.
        shadowOf(fourth).getLastIntentSenderRequest().send();
        Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("unlock_carts_limit_1.0", purchase.getStringExtra("ITEM_ID"));
        assertEquals(3, storedCarts(uid).size());

        // Once the billing service reports the item as owned, the fourth cart is accepted.
        playStore.markOwned("unlock_carts_limit_1.0");
        assertTrue(createCart(main, "Four").isFinishing());
        assertEquals(Arrays.asList("One", "Two", "Three", "Four"), storedCarts(uid));
    }

    @Test
    public void tapOpensTheCart() {
        MainActivity main = openCart("ann@mail.example");

        assertTrue(shownScreen(main) instanceof CartFragment);
        assertEquals("Groceries", main.getSupportActionBar().getTitle().toString());
        // Each row's last figure is quantity times price: 2 × 1.5 = 3.00 and 1 × 2.25 = 2.25. The
        // total is 3.00 + 2.25 = 5.25.
        assertEquals(Arrays.asList("Milk | x2 | 1.5 | 3.00", "Eggs | x1 | 2.25 | 2.25"),
                rows(main.findViewById(R.id.activityCartRecycler)));
        assertEquals("5.25", ((TextView) main.findViewById(R.id.activityCartTotal)).getText().toString());
    }

    @Test
    public void boardKeepsListingAfterLinkingGoogle() {
        MainActivity main = openBoard("ann@mail.example");
        String uid = CommonData.getUserId();
        // The board fragment gets a sign-in result for the same account under request code 8008.
        // The cart added afterwards must still appear.
        shownScreen(main).onActivityResult(8008, Activity.RESULT_OK, accountResult("ann@mail.example"));
        idle();
        addCart("One", uid, -1);
        assertEquals(Arrays.asList("One | Never edited"), rows(board(main)));

        // A result for a different account shows "Auth Error", yet the list keeps updating, going
        // to two rows.
        shownScreen(main).onActivityResult(8008, Activity.RESULT_OK, accountResult("eve@mail.example"));
        idle();
        assertEquals("Auth Error", latestDialog().getTitleView().getText().toString());
        addCart("Two", uid, -1);
        assertEquals(2, rows(board(main)).size());
    }

    @Test
    public void longPressDeletesTheCartAndItsItems() {
        String cartId = cartWithItems("ann@mail.example");
        MainActivity main = openBoard("ann@mail.example");
        board(main).getChildAt(0).performLongClick();
        // Confirming the long-press dialog removes the row, the stored cart, and every item stored
        // under that cart id.
        press(latestDialog(), DialogAction.POSITIVE);

        assertEquals(Collections.emptyList(), rows(board(main)));
        assertEquals(Collections.emptyList(), storedCarts(CommonData.getUserId()));
        assertNull(read(FirebaseDB.INSTANCE.findItemsByCartId(cartId)).getValue(Object.class));
    }
}
