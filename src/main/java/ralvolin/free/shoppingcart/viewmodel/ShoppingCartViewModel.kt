/*
 * Keeps one nullable Cart in an AndroidX ViewModel, starting as null.
 */
package ralvolin.free.shoppingcart.viewmodel

import androidx.lifecycle.ViewModel

import ralvolin.free.shoppingcart.Cart

class ShoppingCartViewModel : ViewModel() {
    /**
     * Stays null until some caller assigns it, so readers must handle null.
     */
    var currentCart: Cart? = null
}
