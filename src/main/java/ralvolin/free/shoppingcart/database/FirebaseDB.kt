/*
 * Wraps Firebase Realtime Database access for shopping carts. Carts are stored under
 * "carts/<cartId>" and each cart's items under "items/<cartId>", so both trees are keyed by the
 * same id. Each write method takes an optional callback: if one is given, it receives the write's
 * error and reference; otherwise the write is fired without one. Adding or deleting an item and
 * changing its price or quantity also stamp the cart's lastEdit; updateItem and deleteAllItem do
 * not.
 */
package ralvolin.free.shoppingcart.database

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query

import ralvolin.free.shoppingcart.Cart
import ralvolin.free.shoppingcart.single_cart.CartItem

object FirebaseDB {

    private val CARTS: DatabaseReference = FirebaseDatabase.getInstance()
        .getReference("carts")

    private val ITEMS: DatabaseReference = FirebaseDatabase.getInstance()
        .getReference("items")


    /**
     * A null cartId throws NullPointerException here, before any database call.
     */
    private fun getReferenceToCart(cartId:String?):DatabaseReference = CARTS.child(cartId!!)
    private fun getReferenceToItems(cartId:String):DatabaseReference = ITEMS.child(cartId)

    fun addCart(cart: Cart?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        // push() generates a fresh unique child key, and that key becomes the cart's id.
        val ref = CARTS.push()
        onComplete?.let {
            ref.setValue(cart) { error, ref ->
                onComplete.invoke(error, ref)
            }
        } ?: ref.setValue(cart)
    }

    fun deleteCart(cartId: String?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        // Removes only "carts/<cartId>"; the cart's items stay in place unless deleteAllItem is
        // also called.
        getReferenceToCart(cartId).let { reference ->
            onComplete?.let {
                reference.removeValue { error, ref -> onComplete.invoke(error, ref)  }
            } ?: reference.removeValue()
        }
    }

    /**
     * Returns an unexecuted query matching carts whose userId child equals the given value; the
     * caller attaches listeners to run it.
     */
    fun findCartByUserId(userId:String?):Query = CARTS.orderByChild("userId").equalTo(userId)

    fun addItem(cartId:String, cartItem: CartItem?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        getReferenceToItems(cartId).let { ref ->
            onComplete?.let {
                ref.push().setValue(cartItem) { error, ref -> onComplete.invoke(error, ref)  }
            } ?: ref.push().setValue(cartItem)
        }
        // lastEdit is a separate write from the item write, so it is not atomic with it and is
        // stamped even if the item write fails. The value is device time in milliseconds.
        getReferenceToCart(cartId).child("lastEdit").setValue(System.currentTimeMillis())


    }


    fun deleteItem(cartId:String, itemId:String?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        getReferenceToItems(cartId).let { ref ->
            onComplete?.let {
                // A null itemId throws before any write, so lastEdit is not stamped either.
                ref.child(itemId!!).removeValue() { error, ref -> onComplete.invoke(error, ref)  }
            } ?: ref.child(itemId!!).removeValue()
        }
        getReferenceToCart(cartId).child("lastEdit").setValue(System.currentTimeMillis())
    }

    fun deleteAllItem(cartId:String?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        // With a null cartId nothing is written and onComplete is never invoked.
        if (cartId!=null) {
            getReferenceToItems(cartId).let { ref ->
                onComplete?.let {
                    ref.removeValue { error, ref -> onComplete.invoke(error, ref) }
                } ?: ref.removeValue()
            }
        }
    }

    fun updateItem(cartId:String, itemId:String?, cartItem: CartItem?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        getReferenceToItems(cartId).let { reference ->
            onComplete?.let {
                // setValue replaces the whole item node, so fields missing from cartItem are
                // dropped, and a null cartItem deletes the item.
                reference.child(itemId!!).setValue(cartItem) { error, ref -> onComplete.invoke(error, ref)  }
            } ?: reference.child(itemId!!).setValue(cartItem)

        }
    }

    fun updateItemPrice(cartId:String, itemId:String?, price:Float?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        getReferenceToItems(cartId).let { reference ->
            onComplete?.let {
                // A null price removes the price child instead of storing a value.
                reference.child(itemId!!).child("price").setValue(price) { error, ref -> onComplete.invoke(error, ref)  }
            } ?: reference.child(itemId!!).child("price").setValue(price)
        }
        getReferenceToCart(cartId).child("lastEdit").setValue(System.currentTimeMillis())
    }

    fun updateItemQuantity(cartId:String, itemId:String?, quantity:Int?, onComplete: ((DatabaseError?, DatabaseReference)->Unit)? ) {
        getReferenceToItems(cartId).let { reference ->
            onComplete?.let {
                reference.child(itemId!!).child("quantity").setValue(quantity) { error, ref -> onComplete.invoke(error, ref)  }
            } ?: reference.child(itemId!!).child("quantity").setValue(quantity)
        }
        getReferenceToCart(cartId).child("lastEdit").setValue(System.currentTimeMillis())
    }

    /**
     * The items reference itself serves as the query and yields every item under the cart,
     * unfiltered.
     */
    fun findItemsByCartId(cartId:String):Query = getReferenceToItems(cartId)

}
