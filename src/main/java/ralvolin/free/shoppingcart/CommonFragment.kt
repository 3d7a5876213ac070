package ralvolin.free.shoppingcart

import androidx.fragment.app.Fragment

/**
 * Base of the fragments that MainActivity hosts.
 */
open class CommonFragment : Fragment() {

    fun getMainActivity(): MainActivity? = activity as? MainActivity
}
