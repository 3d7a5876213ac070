package ralvolin.free.shoppingcart.single_cart

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ralvolin.free.shoppingcart.R

class CartItemViewHolder constructor (itemView: View):RecyclerView.ViewHolder(itemView){
    /**
     * Each view is looked up once per holder so binding does no searching. Building the holder
     * throws if the layout lacks an id or the view has another type.
     */
    var root: RelativeLayout = itemView.findViewById(R.id.cart_vh_root)
    var rootView: LinearLayout = itemView.findViewById(R.id.cart_vh_view)
    var nameView: TextView = itemView.findViewById(R.id.cart_vh_view_name)
    var quantityView: TextView = itemView.findViewById(R.id.cart_vh_view_quantity)
    var priceView: TextView = itemView.findViewById(R.id.cart_vh_view_price)
    var totalView: TextView = itemView.findViewById(R.id.cart_vh_view_total)
    var lastEditView: TextView = itemView.findViewById(R.id.cart_vh_last_edit)
}
