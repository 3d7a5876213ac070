/*
 * Walks a cart's reminder through its whole life: setting it, removing it, keeping it across
 * leaving and reopening the cart, firing it, and opening the cart from the notification. Each
 * stage is checked in three places. These are the scheduled alarms in AlarmManager, the request
 * code stored in Preferences, and the icon of the toolbar's reminder item. Preferences returns -1
 * when no reminder is stored.
 */
package ralvolin.free.shoppingcart.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import ralvolin.free.shoppingcart.AppTest;
import ralvolin.free.shoppingcart.MainActivity;
import ralvolin.free.shoppingcart.R;
import ralvolin.free.shoppingcart.RequestCodeProvider;
import ralvolin.free.shoppingcart.preferences.Preferences;
import ralvolin.free.shoppingcart.viewmodel.ShoppingCartViewModel;

/** A cart's reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTest {

    /**
     * Returns the drawable resource that the reminder menu item's icon was created from.
     * ic_timer_off shows that a reminder is set.
     */
    private static int reminderIcon(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.activityMainToolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.menu_single_cart_reminder).getIcon()).getCreatedFromResId();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(MainActivity main) {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Picks the date and the time in the reminder's pickers. */
    private static void pick(Calendar when) {
        // The date picker comes first. The time picker only appears after the date is confirmed,
        // so each step takes the latest dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePickerDialog both count months from 0, so the month passes through
        // unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void reminderAlarmNotificationAndRemoval() {
        MainActivity main = openCart("ann@mail.example");
        String cartId = new ViewModelProvider(main).get(ShoppingCartViewModel.class).getCurrentCart().getId();
        // The request code is the cart id's hash with the sign bit cleared. It is the value that
        // Preferences should hold while a reminder exists.
        int code = RequestCodeProvider.INSTANCE.getRequestCode(main, cartId);
        Calendar when = Calendar.getInstance();
        // set leaves the current milliseconds in place, which is why the trigger time is compared
        // in whole minutes (divided by 60000) below.
        when.set(2030, Calendar.JANUARY, 15, 9, 30, 0);

        // With no reminder set, the menu item opens the pickers.
        shadowOf(main).clickMenuItem(R.id.menu_single_cart_reminder);
        pick(when);
        assertEquals(1, alarms(main).size());
        assertEquals(when.getTimeInMillis() / 60000, alarms(main).get(0).triggerAtTime / 60000);
        assertEquals(R.drawable.ic_timer_off_white_24dp, reminderIcon(main));
        assertEquals(code, Preferences.INSTANCE.getCartAndRequestCode(main, cartId));

        // With a reminder set, the same item asks for confirmation, and the positive answer
        // cancels the alarm and the stored code.
        shadowOf(main).clickMenuItem(R.id.menu_single_cart_reminder);
        press(latestDialog(), DialogAction.POSITIVE);
        assertTrue(alarms(main).isEmpty());
        assertEquals(-1, Preferences.INSTANCE.getCartAndRequestCode(main, cartId));

        shadowOf(main).clickMenuItem(R.id.menu_single_cart_reminder);
        pick(when);
        // Going back to the board and reopening the cart checks that the reminder state is read
        // again and not just held by the screen.
        main.onBackPressed();
        idle();
        board(main).getChildAt(0).performClick();
        idle();
        assertEquals(R.drawable.ic_timer_off_white_24dp, reminderIcon(main));
        assertEquals(code, Preferences.INSTANCE.getCartAndRequestCode(main, cartId));
        assertEquals(1, alarms(main).size());

        // Firing the alarm should post a notification titled after the cart on the "default"
        // channel. The launcher created that channel when openCart opened the board.
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms(main).get(0));
        idle();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("default"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Reminder for Groceries", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("default", notification.getChannelId());

        // The last saved intent of the content PendingIntent is the one that opens the cart,
        // carrying its id and name as extras.
        Intent[] touched = shadowOf(notification.contentIntent).getSavedIntents();
        MainActivity opened = launch(MainActivity.class, touched[touched.length - 1]);
        // The title comes from the cart name extra. The checks below show that opening from the
        // notification clears the stored code, the alarm and the notification.
        assertEquals("Groceries", opened.getSupportActionBar().getTitle().toString());
        assertEquals(-1, Preferences.INSTANCE.getCartAndRequestCode(main, cartId));
        assertTrue(alarms(main).isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
