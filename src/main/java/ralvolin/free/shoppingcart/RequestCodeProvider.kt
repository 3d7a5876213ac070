package ralvolin.free.shoppingcart

import android.content.Context

object RequestCodeProvider {

    /**
     * The request code of a cart's reminder: the same for the same cart, and never -1, the value
     * that Preferences returns when no reminder is stored.
     */
    fun getRequestCode(context: Context?, cartId: String?): Int = (cartId?.hashCode() ?: 0) and Int.MAX_VALUE
}
