/*
 * Writes debug-level log messages tagged with the given class's simple name.
 */
package ralvolin.free.shoppingcart;

import android.util.Log;

public class Logger {

    public static void log(Class clazz, String message){
        Log.d(clazz.getSimpleName(), message);
    }
}
