/*
 * Creates the notification channel for reminders on Android 8 and later, then sends the user to
 * the board when Firebase has a signed-in user and to the login screen otherwise. The screen
 * finishes itself at once, so it only routes and never stays on the back stack.
 */
package ralvolin.free.shoppingcart

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.google.firebase.auth.FirebaseAuth

import ralvolin.free.shoppingcart.login.LoginActivity

/**
 * The launcher: opens the board for a signed-in user and the login screen otherwise.
 */
class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel that AlarmReceiver posts reminders to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "default" must match the channel id that reminder notifications are posted
            // with, or they would go to a missing channel.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("default", "Reminders", NotificationManager.IMPORTANCE_HIGH))
        }
        if (FirebaseAuth.getInstance().currentUser != null) {
            MainActivity.start(this, this)
        } else {
            LoginActivity.start(this, this)
        }
        // Finishing here means that going back from the next screen doesn't return to this empty
        // routing screen.
        finish()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, LaunchActivity::class.java)
            // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the task's other
            // screens so routing starts over.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }
}
