/*
 * Shows a cart's items in a RecyclerView and lets the user delete an item or edit its price or
 * quantity through dialogs. Each edit is sent to FirebaseDB under the cart's id, and nothing is
 * sent when the cart or its id is null. Price and quantity changes reach the local list only
 * inside the database callback. A deletion changes nothing locally. setItems replaces the list
 * without notifying, so the caller must refresh the adapter.
 */
package ralvolin.free.shoppingcart.single_cart

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import ralvolin.free.shoppingcart.Cart
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.database.FirebaseDB
import java.math.BigDecimal
import java.util.Locale

class CartItemAdapter constructor(val context: Context, val cart: Cart?) : RecyclerView.Adapter<CartItemViewHolder>(){
    /**
     * Starts empty, so getItemCount reports 0 until setItems is called.
     */
    private var cartItems : ArrayList<CartItem>? = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartItemViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.cart_item_view_holder, parent, false)
        return CartItemViewHolder(inflatedView)
    }

    override fun getItemCount() = cartItems?.size ?: 0

    override fun onBindViewHolder(holder: CartItemViewHolder, position: Int) {
        val item = cartItems?.get(position)?: throw NullPointerException()
        holder.nameView.text = item.name.toString()
        // The width of 1 only sets a minimum, so a quantity of 3 shows as "x3" and 12 as "x12".
        holder.quantityView.text = String.format(Locale.getDefault(), "x%1d", item.quantity)
        holder.priceView.text = item.price.toString()
        // The float price is widened to double before multiplying. For example, 0.1f times 3 gives
        // about 0.3000000045, which is rounded half-even to 2 places as 0.30.
        val total = BigDecimal(item.price.toDouble() * item.quantity.toDouble())
                .setScale(2, BigDecimal.ROUND_HALF_EVEN)
        holder.totalView.text = String.format(Locale.getDefault(), "%1s", total.toString() )
        // Listeners are replaced on every bind, so a recycled holder acts on the item captured
        // here for its current position.
        holder.root.setOnLongClickListener(object: View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                MaterialDialog.Builder(context)
                        .title("Delete this item?")
                        .content("Are you sure you want to delete this item? This cannot be undone")
                        .autoDismiss(true)
                        .positiveText("DELETE")
                        .negativeText("CANCEL")
                        .onPositive(object: MaterialDialog.SingleButtonCallback{
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // A null callback is passed, so the row stays on screen until a
                                // new list comes through setItems.
                                cart?.id?.let { id ->
                                    FirebaseDB.deleteItem(id, item.id, null)
                                }
                            }
                        })
                        .build()
                        .show()
                // Returning true consumes the long click, so no plain click fires after it.
                return true
            }
        })

        holder.priceView.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                MaterialDialog.Builder(context)
                        .title("Edit price")
                    .inputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .autoDismiss(true)
                        .input("Price per unit", item.price.toString(), object: MaterialDialog.InputCallback{
                            override fun onInput(
                                dialog: MaterialDialog,
                                price: CharSequence
                            ) {
                                // Ignore input that is not a valid number
                                val decimal = (price.toString().toBigDecimalOrNull() ?: return)
                                        .setScale(2, BigDecimal.ROUND_HALF_EVEN)
                                cart?.id?.let { id ->
                                    FirebaseDB.updateItemPrice(
                                        id,
                                        item.id, decimal.toFloat()
                                    ) { databaseError: DatabaseError?, databaseReference:DatabaseReference ->
                                        if(databaseError == null) {
                                            // The local copy changes only after the database
                                            // reports success, at the item's position now; an item
                                            // gone from the list meanwhile is left out.
                                            item.price = decimal.toFloat()
                                            val index = cartItems?.indexOfFirst { it.id == item.id } ?: throw NullPointerException()
                                            if (index != -1) {
                                                // Writes the captured, already changed object back
                                                // to that index, replacing whatever instance with
                                                // the same id sat there.
                                                cartItems!![index] = item
                                                notifyItemChanged(index)
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        .show()
            }
        })

        holder.quantityView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                MaterialDialog.Builder(context)
                        .title("Edit quantity")
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .autoDismiss(true)
                        .input("Quantity", item.quantity.toString(), object:MaterialDialog.InputCallback{
                            override fun onInput(
                                dialog: MaterialDialog,
                                quantity: CharSequence
                            ) {
                                // Ignore input that is not a valid number
                                val newQuantity = quantity.toString().toIntOrNull() ?: return
                                cart?.id?.let { id ->
                                    FirebaseDB.updateItemQuantity(
                                        id,
                                        item.id, newQuantity
                                    ) { databaseError: DatabaseError?, databaseReference:DatabaseReference ->
                                        if(databaseError == null) {
                                            // The quantity is changed here, only after the
                                            // database confirms, so a failed write leaves the row
                                            // as it was.
                                            item.quantity = newQuantity
                                            val index = cartItems?.indexOfFirst { it.id == item.id } ?: throw NullPointerException()
                                            if (index != -1) {
                                                cartItems!![index] = item
                                                notifyItemChanged(index)
                                            }
                                        }
                                    }
                                }
                            }
                        })
                       .show()
            }
        })
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter until
     * this is called again.
     */
    fun setItems(items : ArrayList<CartItem>?){
        cartItems = ArrayList(items)
    }


}
