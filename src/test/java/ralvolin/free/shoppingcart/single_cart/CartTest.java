/*
 * Drives one cart's screen. Items are added through a typed dialog or through speech recognition,
 * price and quantity are edited from a row, and a long press deletes an item. Each change is
 * checked through the recycler's row texts and the total view. The helpers read rows as text with
 * fields joined by " | ": name, quantity, price and line total. Most tests start from openCart,
 * whose first two rows are Milk and Eggs.
 */
package ralvolin.free.shoppingcart.single_cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ralvolin.free.shoppingcart.AppTest;
import ralvolin.free.shoppingcart.MainActivity;
import ralvolin.free.shoppingcart.R;
import ralvolin.free.shoppingcart.database.FirebaseDB;

/** A cart's items. */
@RunWith(RobolectricTestRunner.class)
public class CartTest extends AppTest {
    private static final String EMAIL = "ann@mail.example";

    private static List<String> items(MainActivity main) {
        return rows(main.findViewById(R.id.activityCartRecycler));
    }

    private static String total(MainActivity main) {
        return ((TextView) main.findViewById(R.id.activityCartTotal)).getText().toString();
    }

    /**
     * Sets one field of the add-item dialog's custom view. An empty text is allowed and is checked
     * below.
     */
    private static void type(MaterialDialog dialog, int field, String text) {
        ((EditText) dialog.getCustomView().findViewById(field)).setText(text);
    }

    @Test
    public void addItemsByTyping() {
        MainActivity main = openBoard(EMAIL);
        // The cart is stored after the board is open, under CommonData's current user id. Tapping
        // the board's first row then opens it.
        addCart("Party", ralvolin.free.shoppingcart.CommonData.getUserId(), -1);
        board(main).getChildAt(0).performClick();
        idle();
        // The second item leaves quantity and price empty.
        for (String[] item : new String[][] {{"Milk", "2", "1.255"}, {"Bread", "", ""}}) {
            main.findViewById(R.id.menu_item_write).performClick();
            MaterialDialog dialog = latestDialog();
            type(dialog, R.id.add_item_dialog_name, item[0]);
            type(dialog, R.id.add_item_dialog_quantity, item[1]);
            type(dialog, R.id.add_item_dialog_price, item[2]);
            press(dialog, DialogAction.POSITIVE);
            assertTrue(!dialog.isShowing());
        }
        // A price of 1.255 shows as 1.26, and the line total is 2 × 1.26 = 2.52. Empty fields give
        // x0 and 0.0, so Bread adds nothing and the cart total stays 2.52.
        assertEquals(Arrays.asList("Milk | x2 | 1.26 | 2.52", "Bread | x0 | 0.0 | 0.00"), items(main));
        assertEquals("2.52", total(main));

        main.onBackPressed();
        idle();
        // Going back shows the board, whose row for the cart carries today's date in the default
        // locale's format as its last edit.
        String today = DateFormat.getDateInstance().format(System.currentTimeMillis());
        assertEquals(Arrays.asList("Party | Last edit: " + today), rows(board(main)));
    }

    @Test
    public void addItemsByVoice() {
        MainActivity main = openCart(EMAIL);
        main.findViewById(R.id.menu_item_speech).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // A single recognized word goes straight into the add-item dialog's name field.
        shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK, recognized("apples"));
        idle();
        assertEquals("apples", ((EditText) latestDialog().getCustomView().findViewById(R.id.add_item_dialog_name)).getText().toString());
        latestDialog().dismiss();

        main.findViewById(R.id.menu_item_speech).performClick();
        speech = shadowOf(main).getNextStartedActivityForResult();
        // Two candidates open a list to pick from, and tapping the second row fills the name with
        // "bears".
        shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK, recognized("pears", "bears"));
        idle();
        android.view.ViewGroup words = latestDialog().getRecyclerView();
        assertEquals(Arrays.asList("pears", "bears"), rows(words));
        words.getChildAt(1).performClick();
        idle();
        assertEquals("bears", ((EditText) latestDialog().getCustomView().findViewById(R.id.add_item_dialog_name)).getText().toString());
        latestDialog().dismiss();

        // With checkActivities on, Robolectric refuses to start an activity that nothing resolves,
        // so the recognizer is unavailable and the app shows its not-supported toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.menu_item_speech).performClick();
        assertEquals(main.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    private static Intent recognized(String... words) {
        // Builds the recognizer's result: the words in order under EXTRA_RESULTS.
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
    }

    /** Taps the view of the first item's row and answers the input dialog with the text. */
    private static void edit(MainActivity main, int view, String text) {
        RecyclerView list = main.findViewById(R.id.activityCartRecycler);
        rows(list);
        // Always acts on the first row, so successive calls edit the same item.
        list.getChildAt(0).findViewById(view).performClick();
        MaterialDialog dialog = latestDialog();
        dialog.getInputEditText().setText(text);
        press(dialog, DialogAction.POSITIVE);
    }

    @Test
    public void editPriceAndQuantity() {
        MainActivity main = openCart(EMAIL);
        edit(main, R.id.cart_vh_view_price, "2.5");
        edit(main, R.id.cart_vh_view_quantity, "3");
        // Milk gets price 2.5 and then quantity 3, so 3 × 2.5 = 7.50. Eggs stays at 1 × 2.25,
        // giving a total of 7.50 + 2.25 = 9.75.
        assertEquals(Arrays.asList("Milk | x3 | 2.5 | 7.50", "Eggs | x1 | 2.25 | 2.25"), items(main));
        assertEquals("9.75", total(main));

        // A quantity that is not a number changes nothing: Milk's row and the total keep their
        // values.
        edit(main, R.id.cart_vh_view_quantity, "abc");
        assertEquals("Milk | x3 | 2.5 | 7.50", items(main).get(0));
        assertEquals("9.75", total(main));
    }

    @Test
    public void editAfterAnotherItemIsDeleted() {
        String cartId = cartWithItems(EMAIL);
        MainActivity main = openBoard(EMAIL);
        board(main).getChildAt(0).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.activityCartRecycler);
        rows(list);
        // Opens the price dialog on the second row, Eggs, before Milk is deleted behind it.
        list.getChildAt(1).findViewById(R.id.cart_vh_view_price).performClick();
        MaterialDialog dialog = latestDialog();
        // Milk's key is the first child under the cart's items.
        String milkId = read(FirebaseDB.INSTANCE.findItemsByCartId(cartId)).getChildren().iterator().next().getKey();
        FirebaseDB.INSTANCE.deleteItem(cartId, milkId, null);
        idle();
        dialog.getInputEditText().setText("3");
        press(dialog, DialogAction.POSITIVE);
        // The answer still reaches Eggs after Milk's removal moves Eggs up to the first row.
        assertEquals(Arrays.asList("Eggs | x1 | 3.0 | 3.00"), items(main));
    }

    @Test
    public void longPressDeletesAnItem() {
        MainActivity main = openCart(EMAIL);
        RecyclerView list = main.findViewById(R.id.activityCartRecycler);
        rows(list);
        // A long press on the row's root asks for confirmation. Confirming removes Milk, so the
        // total drops to Eggs' 2.25.
        list.getChildAt(0).findViewById(R.id.cart_vh_root).performLongClick();
        press(latestDialog(), DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Eggs | x1 | 2.25 | 2.25"), items(main));
        assertEquals("2.25", total(main));
    }
}
