package ralvolin.free.shoppingcart

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's secondary screens (the new-cart dialog and the settings).
 */
open class CommonActivity : AppCompatActivity()
