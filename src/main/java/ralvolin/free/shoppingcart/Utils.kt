/*
 * Holds two small helpers: one opens a chooser for sending a support e-mail, and one converts dp
 * into pixels.
 */
package ralvolin.free.shoppingcart

import android.app.Activity
import android.content.Context
import android.content.Intent

object Utils {

    /**
     * Opens an e-mail chooser addressed to the support address.
     */
    fun sendEmail(activity: Activity?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@shop.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Shopping Cart")
            // The "message/rfc822" type asks for apps that handle mail messages.
            type = "message/rfc822"
        }
        activity?.startActivity(Intent.createChooser(intent, "Contact us by..."))
    }

    /**
     * Scales by the screen density; for example, 8 dp at density 2.0 gives 16 px.
     */
    fun pxFromDp(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
