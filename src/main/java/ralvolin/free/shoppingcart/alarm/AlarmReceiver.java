/*
 * Receives a scheduled broadcast for a cart and posts a high-priority reminder notification.
 * Tapping it opens MainActivity with that cart's id and name and a from-notification flag. The
 * request code carried in the broadcast serves as both the pending intent's request code and the
 * notification id, so reminders with different codes stay separate and one with the same code
 * replaces the earlier one.
 */
package ralvolin.free.shoppingcart.alarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ralvolin.free.shoppingcart.R;
import ralvolin.free.shoppingcart.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the three extras "cart_id", "cart_name" and "request_code", which the broadcast
        // that scheduled this alarm is expected to carry.
        String cartId = intent.getExtras().getString("cart_id");
        String cartName = intent.getExtras().getString("cart_name");
        int requestCode = intent.getExtras().getInt("request_code");

        // MainActivity opens the cart screen for a "cart_id" extra, with these extras as its arguments.
        Intent intentCartFragment = new Intent(context, MainActivity.class);
        intentCartFragment.putExtra("cart_id", cartId);
        intentCartFragment.putExtra("cart_name", cartName);
        intentCartFragment.putExtra("from_notification", true);

        try {
            // Building with the parent stack makes Back from the opened screen return through
            // MainActivity's declared parents; FLAG_UPDATE_CURRENT swaps the new extras into any
            // pending intent already held under the same request code.
            PendingIntent pendingIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(intentCartFragment)
                    .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

            // Posted under the channel id "default" with auto-cancel, so the notification
            // disappears once tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_cart_grey600_24dp)
                    .setContentTitle("Reminder for " + cartName)
                    .setContentText("Touch to open in app")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Using the request code as the notification id means a second alarm with the same
            // code updates the existing notification rather than adding another.
            notificationManager.notify(requestCode, builder.build());
        } catch (Exception e) {
            // Any failure while building or posting is only printed, so the reminder is dropped
            // without stopping the receiver.
            e.printStackTrace();
        }
    }
}
