/*
 * Keeps app flags and per-cart integers in one private SharedPreferences file, which getPref opens
 * again on every call. Writes use apply, so they are queued and may not yet be on disk when the
 * method returns. Cart ids are used as keys in the same file as the fixed keys.
 */
package ralvolin.free.shoppingcart.preferences

import android.content.Context
import android.content.SharedPreferences

object Preferences {
    private val PREFS_KEY = "myprefs"
    private val BOARD_MESSAGE = "board_message"
    private val FIRST_START = "welcomeScreenShown"
    private val CARTS_IMPORTED = "carts_imported"

    private fun getPref(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)

    /**
     * Removes every key, including stored cart request codes, so isFirstStart reads true again
     * afterwards.
     */
    fun clearAll(context: Context) {
        getPref(context).edit().clear().apply()
    }

    /**
     * Reads 0 when no version has been saved.
     */
    fun boardMessageVersion(context: Context) =
            getPref(context).getInt(BOARD_MESSAGE, 0)

    fun setBoardMessageVersion(context: Context, version: Int) {
        getPref(context).edit().putInt(BOARD_MESSAGE, version).apply()
    }

    /**
     * Reads true until something marks the welcome screen as shown.
     */
    fun isFirstStart(context: Context) =
            !getPref(context).getBoolean(FIRST_START, false)

    fun areOldCartsImported(context: Context) =
            getPref(context).getBoolean(CARTS_IMPORTED, false)

    fun setOldCartImported(context: Context, importStatus: Boolean) {
        getPref(context).edit().putBoolean(CARTS_IMPORTED, importStatus).apply()
    }

    fun addCartAndRequestCode(context: Context, cartId: String?, requestCode: Int){
        getPref(context).edit().putInt(cartId, requestCode).apply()
    }

    /**
     * Returns -1 when the id has no stored code.
     */
    fun getCartAndRequestCode(context: Context, cartId: String?) : Int{
        return getPref(context).getInt(cartId, -1)
    }

    fun removeCartAndRequestCode(context: Context, cartId: String?){
        getPref(context).edit().remove(cartId).apply()
    }

}
