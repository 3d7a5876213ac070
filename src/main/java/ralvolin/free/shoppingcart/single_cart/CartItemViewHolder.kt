package ralvolin.free.shoppingcart.single_cart

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ralvolin.free.shoppingcart.R

class CartItemViewHolder constructor (itemView: View):RecyclerView.ViewHolder(itemView){
    /**
     * Each view is looked up once per holder so binding does no searching. Every cast throws when
     * the holder is built if the layout lacks the id or the view has another type.
     */
    var root: RelativeLayout = itemView.findViewById(R.id.cart_vh_root) as RelativeLayout
    var rootView: LinearLayout = itemView.findViewById(R.id.cart_vh_view) as LinearLayout
    var nameView: TextView = itemView.findViewById(R.id.cart_vh_view_name) as TextView
    var quantityView: TextView = itemView.findViewById(R.id.cart_vh_view_quantity) as TextView
    var priceView: TextView = itemView.findViewById(R.id.cart_vh_view_price) as TextView
    var totalView: TextView = itemView.findViewById(R.id.cart_vh_view_total) as TextView
    var lastEditView: TextView = itemView.findViewById(R.id.cart_vh_last_edit) as TextView
}
