/*
 * A mutable Firebase record; its defaults give Firebase the no-argument constructor it needs.
 */
package ralvolin.free.shoppingcart.single_cart

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class CartItem(
        var id:String? = "",
        var name:String? = "",
        var quantity:Int = 1,
        var price:Float = 0f
)
