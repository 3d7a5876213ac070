/*
 * Exercises the settings screen that the board's menu opens, with Android played by Robolectric
 * shadows. It covers the licence list and its WebView, the browser, e-mail and share intents, and
 * in-app purchases answered through recorded intent-sender requests. It also covers export of the
 * user's carts to external storage behind the write permission, logout, and account deletion,
 * which needs a fresh Google sign-in. Every test opens the board for an e-mail, and tests that
 * need stored data sign in and add carts before opening it.
 */
package ralvolin.free.shoppingcart.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralvolin.free.shoppingcart.AppTest;
import ralvolin.free.shoppingcart.LaunchActivity;
import ralvolin.free.shoppingcart.MainActivity;
import ralvolin.free.shoppingcart.R;
import ralvolin.free.shoppingcart.database.FirebaseDB;
import ralvolin.free.shoppingcart.login.LoginActivity;
import ralvolin.free.shoppingcart.preferences.Preferences;

/** The settings screen, opened from the board's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    private static final String EMAIL = "ann@mail.example";

    private ActivitySettings openSettings(MainActivity main) {
        // Clicks the menu item through the activity shadow, and follow picks up the settings
        // screen that this starts.
        shadowOf(main).clickMenuItem(R.id.menu_board_settings);
        return follow(ActivitySettings.class);
    }

    private static Intent nextStarted() {
        // Each call takes the next started intent from the application's shadow, or null when none
        // is left. The delete test relies on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first search of the view tree for the first WebView.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // The loop condition also guards the cast, so a leaf view that is not a WebView returns
        // null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void links() {
        ActivitySettings settings = openSettings(openBoard(EMAIL));
        settings.findViewById(R.id.view_licenses).performClick();
        MaterialDialog list = latestDialog();
        // The licence list must show exactly these two rows, in this order.
        assertEquals(Arrays.asList("Material Dialogs", "Licenses Dialog"), rows(list.getRecyclerView()));
        list.getRecyclerView().getChildAt(0).performClick();
        idle();
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        // The licence dialog's WebView is found by walking its window's views. Its text is checked
        // in the data last given to loadDataWithBaseURL.
        assertTrue(shadowOf(webView(licence.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("Material Dialogs"));

        settings.findViewById(R.id.settings_privacy_policy).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://policy.example/privacy", browser.getDataString());

        settings.findViewById(R.id.settings_contact).performClick();
        // Contact starts a wrapper intent that carries the SEND e-mail intent in EXTRA_INTENT, so
        // the recipient is read from the inner intent.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@shop.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        settings.findViewById(R.id.settingsShare).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text must end with the app's own package id.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("id=ralvolin.free.shoppingcart"));
    }

    /** Presses the purchase item, plays the store's screen and answers with the result. */
    private static void buy(ActivitySettings settings, int item, String sku, int code, int resultCode) {
        settings.findViewById(item).performClick();
        // The button hands the store's PendingIntent to startIntentSenderForResult. The shadow
        // records that request, so the test can check its code and send it by hand.
        ShadowActivity.IntentSenderRequest request = shadowOf(settings).getLastIntentSenderRequest();
        assertEquals(code, request.requestCode);
        request.send();
        // Sending the request starts the store's purchase screen, and its ITEM_ID extra must name
        // the same product.
        assertEquals(sku, nextStarted().getStringExtra("ITEM_ID"));
        String data = "{\"productId\":\"" + sku + "\"}";
        // A minimal purchase JSON that names only the product id, delivered with the request's
        // code as the store's answer.
        shadowOf(settings).callOnActivityResult(code, resultCode, new Intent().putExtra("INAPP_PURCHASE_DATA", data));
    }

    @Test
    public void purchases() {
        ActivitySettings settings = openSettings(openBoard(EMAIL));
        // A cancelled purchase shows no toast. Buying the same item again with OK then succeeds,
        // so a cancel does not block a later purchase.
        buy(settings, R.id.remove_ads, "remove_ads_1.0", 1001, Activity.RESULT_CANCELED);
        assertEquals(0, ShadowToast.shownToastCount());
        buy(settings, R.id.remove_ads, "remove_ads_1.0", 1001, Activity.RESULT_OK);
        assertEquals("Ads Removed, Thanks for your purchase!", ShadowToast.getTextOfLatestToast());
        buy(settings, R.id.unlock_carts, "unlock_carts_limit_1.0", 1002, Activity.RESULT_OK);
        assertEquals("Carts limit unlocked, thanks for your purchase!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAsksForThePermissionThenWritesTheCarts() throws Exception {
        // signIn returns the uid, which stores the two carts before the board opens.
        String uid = signIn(EMAIL);
        addCart("Groceries", uid, -1);
        addCart("Hardware", uid, -1);
        ActivitySettings settings = openSettings(openBoard(EMAIL));
        File file = new File(Environment.getExternalStorageDirectory(), "ShoppingCart/shopping_cart_data.txt");

        settings.findViewById(R.id.settingsExportData).performClick();
        press(latestDialog(), DialogAction.POSITIVE);
        // Confirming the export dialog requests the write permission and writes nothing yet.
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(file.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests on its own. The test therefore grants
        // the permission in the shadow and calls the callback with the request's own code.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The two cart names, which have no items, appear in the order they were added.
        assertEquals("Groceries:\nHardware:\n\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        assertTrue(file.delete());
        // With the permission already held, a second export writes at once, with no dialog to
        // confirm.
        settings.findViewById(R.id.settingsExportData).performClick();
        idle();
        assertTrue(file.exists());
    }

    @Test
    public void logOutReturnsToLogin() {
        MainActivity main = openBoard(EMAIL);
        // Stores a request code for a cart so the test can check that logout clears it. Logout
        // must leave -1 for that cart.
        Preferences.INSTANCE.addCartAndRequestCode(main, "cart", 7);
        openSettings(main).findViewById(R.id.settingsLogout).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(-1, Preferences.INSTANCE.getCartAndRequestCode(main, "cart"));
        // After logout the launch screen starts, and it in turn opens the login screen.
        follow(LaunchActivity.class);
        follow(LoginActivity.class);
    }

    @Test
    public void deleteAccountRemovesTheUserAndTheirCarts() {
        // A second user's cart is stored first, to show that deletion removes only the signed-in
        // user's carts.
        String otherId = signIn("other@mail.example");
        addCart("Not mine", otherId, -1);
        String uid = signIn(EMAIL);
        addCart("Groceries", uid, -1);
        ActivitySettings settings = openSettings(openBoard(EMAIL));

        settings.findViewById(R.id.settings_delete_account).performClick();
        // Cancelling the confirmation must start nothing and keep the user signed in.
        press(latestDialog(), DialogAction.NEGATIVE);
        assertNull(nextStarted());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        settings.findViewById(R.id.settings_delete_account).performClick();
        press(latestDialog(), DialogAction.POSITIVE);
        Intent signIn = nextStarted();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // Deletion first asks for a new Google sign-in. The same account's result is fed back to
        // the settings screen.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, accountResult(EMAIL));
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The deleted user's carts read back as null, while the other user's carts remain.
        assertNull(read(FirebaseDB.INSTANCE.findCartByUserId(uid)).getValue(Object.class));
        assertNotNull(read(FirebaseDB.INSTANCE.findCartByUserId(otherId)).getValue(Object.class));
        follow(LaunchActivity.class);
        follow(LoginActivity.class);
    }
}
