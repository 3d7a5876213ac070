/*
 * Hosts the board and cart fragments under a shared toolbar and view model. On a fresh start with
 * a "cart_id" extra, it stores a Cart built from the extras as the current cart and then navigates
 * from the board to the cart screen. The fragment reads the extras as its arguments. The fragments
 * reach back through setToolbarTitle, and start opens the activity as a new task without any
 * animation.
 */
package ralvolin.free.shoppingcart

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment

import ralvolin.free.shoppingcart.viewmodel.ShoppingCartViewModel

/**
 * Hosts the board and the cart screens under one toolbar. Started with a "cart_id" extra (a
 * reminder's notification), it opens that cart's screen with the extras as its arguments.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The view model is scoped to this activity, so the hosted fragments and tests asking
     * ViewModelProvider(main) all get the same instance and its currentCart.
     */
    private val shoppingCartViewModel: ShoppingCartViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.activityMainToolbar))

        val cartId = intent.getStringExtra("cart_id")
        // On recreation, savedInstanceState is non-null and the navigation back stack is restored,
        // so navigating again would stack a second cart screen.
        if (savedInstanceState == null && cartId != null) {
            // The current cart is set before navigating, so the cart screen finds it when it
            // starts. The name is null if the extra is missing.
            shoppingCartViewModel.currentCart = Cart(id = cartId, name = intent.getStringExtra("cart_name"))
            (supportFragmentManager.findFragmentById(R.id.activityMainNavHost) as NavHostFragment)
                .navController.navigate(R.id.action_boardFragment_to_cartFragment, intent.extras)
        }
    }

    fun setToolbarTitle(title: String?) {
        supportActionBar?.title = title
    }

    companion object {
        fun start(activity: Activity, context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
            // Zero enter and exit animations, together with NO_ANIMATION, make the switch instant.
            // The call goes to the activity because the context may not be one.
            activity.overridePendingTransition(0, 0)
        }
    }
}
