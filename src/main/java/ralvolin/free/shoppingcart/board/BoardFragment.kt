/*
 * Shows the carts stored under the current user id in a RecyclerView and keeps them current
 * through a Firebase ValueEventListener that replaces the adapter's whole list on each change.
 * Tapping a row puts that cart in the activity-scoped view model before navigating, so the cart
 * screen reads it from there. The listener lives in the companion object: setCartListener builds
 * it if needed and attaches it to the query for CommonData.getUserId(), and removeCartListener
 * detaches and clears it. After a successful Google sign-in result, the listener is dropped, the
 * Google credential is linked to the current Firebase user, and the listener is attached again.
 */
package ralvolin.free.shoppingcart.board

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import ralvolin.free.shoppingcart.Cart
import ralvolin.free.shoppingcart.CommonData
import ralvolin.free.shoppingcart.CommonFragment
import ralvolin.free.shoppingcart.Logger
import ralvolin.free.shoppingcart.MainActivity
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.Utils
import ralvolin.free.shoppingcart.database.FirebaseDB
import ralvolin.free.shoppingcart.fab_to_dialog.DialogActivity
import ralvolin.free.shoppingcart.settings.ActivitySettings
import ralvolin.free.shoppingcart.viewmodel.ShoppingCartViewModel

class BoardFragment : CommonFragment() {

    companion object {

        /**
         * Request codes that tell the Google results apart in onActivityResult; both are handled
         * the same way.
         */
        private const val RC_SIGN_IN = 8007
        private const val RC_LINK_TO_GOOGLE = 8008
        private const val messageVersion = 0
        /**
         * Kept in the companion object, so one listener is shared by every instance of this
         * fragment and outlives any single view; it is null after removeCartListener until
         * setupCartsListener builds a new one.
         */
        private var cartsListener: ValueEventListener? = null
    }

    private var boardAdapter : BoardAdapter? = null
    /**
     * activityViewModels() returns the instance scoped to the host activity, so the cart stored
     * here is the same object the cart fragment sees after navigation.
     */
    private val shoppingCartViewModel : ShoppingCartViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_board, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.activityBoardRecycler).layoutManager = LinearLayoutManager(context)
        // The click callback sets the cart before navigating, because the destination takes its
        // cart from the view model and not from navigation arguments.
        boardAdapter = BoardAdapter {
            cart ->
                shoppingCartViewModel.currentCart = cart
                findNavController().navigate(R.id.action_boardFragment_to_cartFragment)
        }

        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.activityBoardRecycler).context,
            DividerItemDecoration.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.activityBoardRecycler).addItemDecoration(
            dividerItemDecoration
        )
        requireView().findViewById<RecyclerView>(R.id.activityBoardRecycler).adapter = boardAdapter

        requireView().findViewById<FloatingActionButton>(R.id.activityBoardFab).setOnClickListener {
            when {
                // Only on API 21 and later is the FAB view passed to DialogActivity and the
                // result-returning start used; older versions use the plain start.
                Build.VERSION.SDK_INT >= 21 -> {
                    DialogActivity.startForResult(activity as Activity, requireView().findViewById(R.id.activityBoardFab))
                }
                else -> {
                    DialogActivity.start(activity as Activity)
                }
            }
        }

        getMainActivity()?.supportActionBar?.setTitle(R.string.app_name)

        // When no user is signed in, the email TextView keeps whatever text the layout gives it.
        if (FirebaseAuth.getInstance().currentUser != null) {
            requireView().findViewById<TextView>(R.id.activityBoardUserEmail).text = FirebaseAuth.getInstance().currentUser!!.email
        }

        // setCartListener also builds the listener when none exists.
        setupCartsListener()
        setCartListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        boardAdapter = null
        // Pairs with the attach in onViewCreated, so each recreated view attaches the listener
        // once and a destroyed view stops receiving updates.
        removeCartListener()
    }

    override fun onResume() {
        super.onResume()
        getMainActivity()?.setToolbarTitle(getString(R.string.app_name))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN || requestCode == RC_LINK_TO_GOOGLE) {
            // A flow that returns no data gives no result, which counts as a failure.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            Logger.log(BoardFragment::class.java, if (result?.isSuccess == true) "Google login OK" else "Google login FAILED")

            if (result != null && result.isSuccess) {
                // Detached before linking; both branches of firebaseAuthWithGoogle attach it again
                // afterwards.
                removeCartListener()
                firebaseAuthWithGoogle(result.signInAccount)
            } else {
                MaterialDialog.Builder(requireContext())
                    .title("Google authentication failed")
                    .content("We had a problem during the auth process, if this happens again please contact the developer")
                    .positiveText("OK")
                    .neutralText("Contact us")
                    .onPositive { dialog, _ -> dialog.dismiss() }
                    .onNeutral { dialog, _ -> Utils.sendEmail(activity) }
                    .build().show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_board_menu, menu)
        // Assumes the settings item is the first entry in activity_board_menu.
        menu.getItem(0).icon = VectorDrawableCompat.create(resources, R.drawable.ic_settings_white_24dp, null)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_board_settings) {
            startActivity(Intent(context, ActivitySettings::class.java))
        }
        // The super result is returned even after the settings screen has been opened.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Because removal looks the query up with the user id current at that time, attach and detach
     * must see the same id for the detach to reach the query that was attached.
     */
    fun setCartListener() {
        setupCartsListener()
        cartsListener?.let {
            FirebaseDB.findCartByUserId(CommonData.getUserId()).addValueEventListener(it)
        }
    }

    fun removeCartListener() {
        // Does nothing when no listener exists. Clearing the field makes the next setCartListener
        // build a fresh listener.
        cartsListener?.let {
            FirebaseDB.findCartByUserId(CommonData.getUserId()).removeEventListener(it)
            cartsListener = null
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        // acct is only non-null here because the caller runs this solely for a successful result;
        // a null account would throw at the !!.
        val credential = GoogleAuthProvider.getCredential(acct!!.idToken, null)
        val currentUser = FirebaseAuth.getInstance().currentUser
        // When there is no current user, no task is created and neither branch runs.
        currentUser?.linkWithCredential(credential)?.addOnCompleteListener(requireActivity()) { task ->
            if (task.isSuccessful) {
                requireView().findViewById<TextView>(R.id.activityBoardUserEmail).text = currentUser.email
                // Removing and then setting rebuilds the listener and attaches it to the query for
                // the id CommonData returns after linking.
                removeCartListener()
                setCartListener()
            } else {
                // On failure the listener is attached again before the error dialog, so the list
                // keeps updating. The dialog shows an empty body when the exception has no
                // message.
                setCartListener()
                MaterialDialog.Builder(requireActivity())
                    .title("Auth Error")
                    .content(task.exception?.message ?: "")
                    .positiveText("OK")
                    .autoDismiss(true)
                    .build().show()
            }
        }
    }

    private fun setupCartsListener() {
        // The early return keeps a single listener instance, so repeated setup calls do not create
        // extra listeners.
        if (cartsListener != null) return

        cartsListener = object: ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val items = arrayListOf<Cart>()

                for (item in dataSnapshot.children) {

                    // Children that do not map to a Cart come back null and are skipped. The
                    // snapshot key is copied into id because it is not part of the stored value.
                    item.getValue(Cart::class.java)?.let {
                        it.id = item.key
                        items.add(it)
                    }
                }

                // Every update replaces the whole list. Once the adapter has been cleared in
                // onDestroyView, late updates are dropped.
                boardAdapter?.setCarts(items)
                boardAdapter?.notifyDataSetChanged()
            }

            // Cancellation is ignored, so the list keeps the last data it received.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
    }
}
