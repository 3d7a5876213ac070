/*
 * Binds a list of carts to rows of a RecyclerView, showing each cart's name and when it was last
 * edited. A tap on a row passes that row's cart to the onSelected callback. A long press asks for
 * confirmation, then deletes the cart's items and, only if that succeeds, the cart itself through
 * FirebaseDB. setCarts replaces the whole list the rows are drawn from.
 */
package ralvolin.free.shoppingcart.board

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import java.text.DateFormat
import java.util.Date
import ralvolin.free.shoppingcart.Cart
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.database.FirebaseDB

class BoardAdapter(private var onSelected: (Cart) -> Unit) :
        RecyclerView.Adapter<BoardViewHolder>() {

    private var carts = ArrayList<Cart>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cart_view_holder, parent, false)
        return BoardViewHolder(view)
    }

    override fun onBindViewHolder(holder: BoardViewHolder, position: Int) {
        val cart = carts[position]
        holder.name.text = cart.name

        // A lastEdit of -1 marks a cart that was never edited.
        if (cart.lastEdit == LAST_EDIT_NEVER_KEY) {
            holder.lastEdit.text = holder.itemView.context.getString(R.string.last_edit_never)
        } else {
            val date = Date(cart.lastEdit)
            // The default date style and locale show only the calendar date, so the time of day of
            // lastEdit is not displayed.
            val strDate = DateFormat.getDateInstance().format(date)

            holder.lastEdit.text = String.format("Last edit: %s", strDate)
        }

        holder.root.setOnClickListener {
            onSelected(cart)
        }

        holder.root.setOnLongClickListener {
            MaterialDialog.Builder(it.context)
                    .autoDismiss(true)
                    .title("Delete Cart?")
                    .content("Are you sure you want to delete this cart? This action cannot be undone")
                    .positiveText("OK")
                    .onPositive { _, _ ->
                        // The cart itself is removed only once all of its items are deleted
                        FirebaseDB.deleteAllItem(cart.id) { error, _ ->
                            if (error == null) {
                                FirebaseDB.deleteCart(cart.id, null)
                            }
                        }
                    }
                    .negativeText("CANCEL")
                    .build()
                    .show()
            // Returning true marks the long press as consumed, so the plain click listener does
            // not also fire.
            true
        }
    }

    fun setCarts(carts: ArrayList<Cart>) {
        // The list is copied, so later changes to the caller's list do not alter the adapter's
        // rows.
        this.carts = ArrayList(carts)
    }

    override fun getItemCount(): Int = carts.size

    companion object {
        private const val LAST_EDIT_NEVER_KEY = -1L
    }
}
