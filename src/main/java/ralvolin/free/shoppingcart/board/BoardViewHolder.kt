/*
 * Caches the name, last-edit and root views of one cart row when the row is created, so binding a
 * cart later does not look them up again.
 */
package ralvolin.free.shoppingcart.board

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ralvolin.free.shoppingcart.R

class BoardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var root: LinearLayout = itemView.findViewById(R.id.cart_view_holder_root)
    var name: TextView = itemView.findViewById(R.id.cart_view_holder_name)
    var lastEdit: TextView = itemView.findViewById(R.id.cart_view_holder_edit)
}
