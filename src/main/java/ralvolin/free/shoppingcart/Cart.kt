package ralvolin.free.shoppingcart

import com.google.firebase.database.IgnoreExtraProperties

/**
 * A cart of the board. The defaults give Firebase the no-argument constructor it needs; a lastEdit
 * of -1 marks a cart that was never edited.
 */
@IgnoreExtraProperties
data class Cart(
        var id: String? = null,
        var name: String? = null,
        var userId: String? = null,
        var createdAt: Long = 0,
        var lastEdit: Long = -1
)
