/*
 * Shows a dialog-styled screen where the user names a new shopping cart, and caps free users at
 * three carts unless they have bought the unlock item through Play in-app billing. onCreate wires
 * the taps and the morph transition, and after 250 ms it focuses the name field and shows the
 * keyboard. It also binds the billing service, whose connection callbacks fill the shared service
 * field. The button or the Enter key calls createCart, which checks purchases through that service
 * and then either writes the cart to Firebase or shows a limit dialog. That dialog's Unlock action
 * starts unlockCarts, whose result returns in onActivityResult under request code 1002.
 */
package ralvolin.free.shoppingcart.fab_to_dialog

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.transition.ArcMotion
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.vending.billing.IInAppBillingService
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import org.json.JSONException
import org.json.JSONObject

import ralvolin.free.shoppingcart.Cart
import ralvolin.free.shoppingcart.CommonActivity
import ralvolin.free.shoppingcart.CommonData
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.database.FirebaseDB

class DialogActivity : CommonActivity() {

    /**
     * Billing binder: null until onServiceConnected runs, and set back to null on disconnect and
     * in onDestroy, so createCart and unlockCarts need the binding to have connected first.
     */
    var service: IInAppBillingService? = null

    /**
     * Held so that onDestroy can unbind the same connection object that onCreate bound.
     */
    private var serviceConn: ServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)

        // A tap anywhere on the full-screen root outside the dialog closes the activity through
        // dismiss.
        findViewById<FrameLayout>(R.id.dialogRoot).setOnClickListener(dismissListener)

        // prevent touches within the dialog container closing the activity
        findViewById<LinearLayout>(R.id.dialogContainer).setOnTouchListener(interceptTouchListener)

        // Shared-element window transitions exist only from Lollipop on; older devices open
        // without the morph.
        if (SDK_INT >= LOLLIPOP) setupSharedElementTransitions()

        findViewById<LinearLayout>(R.id.dialogContainer).setOnClickListener(dismissListener)

        // Tints the button so it matches the yellow fab it morphs from.
        ViewCompat.setBackgroundTintList(findViewById<AppCompatButton>(R.id.dialogButton),
            ContextCompat.getColorStateList(this, R.color.yellow_600))
        findViewById<AppCompatButton>(R.id.dialogButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty name is ignored, and the Boolean from createCart is not used here.
                if (findViewById<AppCompatEditText>(R.id.dialogEditText).text.toString().length == 0) return
                createCart()
            }
        })

        // Runs 250 ms after onCreate; ADJUST_RESIZE lets the window shrink above the keyboard, and
        // the Enter key listener is attached only once this has run.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                findViewById<AppCompatEditText>(R.id.dialogEditText).requestFocus()

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById<AppCompatEditText>(R.id
                    .dialogEditText), InputMethodManager.SHOW_IMPLICIT)
                findViewById<AppCompatEditText>(R.id.dialogEditText).setOnKeyListener(object : View
                .OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                        // Only key-up events are handled; returning false leaves down events to
                        // the field's normal handling.
                        if (event.getAction() != KeyEvent.ACTION_UP) {
                            return false
                        }

                        // Enter with a non-empty name creates the cart; createCart always returns
                        // false, so the key event is still reported as not consumed.
                        if (keyCode == KeyEvent.KEYCODE_ENTER &&
                            findViewById<AppCompatEditText>(R.id.dialogEditText).text.toString().length != 0) {
                            return createCart()
                        }
                        return false
                    }
                })
            }

        }, 250)

        // Converts the raw binder into the billing interface on connect and drops it on
        // disconnect.
        serviceConn = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                service = null
            }

            override fun onServiceConnected(name: ComponentName,
                                            service: IBinder) {
                this@DialogActivity.service = IInAppBillingService.Stub.asInterface(service)
            }
        }
        // Binding by action needs an explicit package from Android 5 on, so the intent is pinned
        // to the Play Store package.
        val serviceIntent = Intent(
            "com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.setPackage(("com.android.vending"))
        serviceConn?.let {
            bindService(serviceIntent, it,
                Context.BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        // Unbinds only when a connection object was created, clearing service first so no later
        // call uses a stale binder.
        serviceConn?.let {
            service = null
            unbindService(it)
        }
        super.onDestroy()
    }

    /**
     * Sets up shared element transitions such that the dialog button is the shared element that
     * morphs from the fab into the background of the dialog. Elements are animated along curved
     * paths. When the dialog is closed the elements morph back from the dialog to the fab.
     */
    @TargetApi(LOLLIPOP) fun setupSharedElementTransitions() {
        // A 50 degree minimum angle makes the button travel along a curved arc instead of a
        // straight line.
        val motion = ArcMotion()
        motion.setMinimumHorizontalAngle(50f)
        motion.setMinimumVerticalAngle(50f)
        val interpolator = AnimationUtils.loadInterpolator(this, android.R
            .interpolator.fast_out_slow_in)

        // transition for the fab (which is the shared element) to transform to the dialog
        val enterTransition = MorphFabToDialog()
        enterTransition.setPathMotion(motion)
        enterTransition.setInterpolator(interpolator)
        val returnTransition = MorphDialogToFab()
        returnTransition.setPathMotion(motion)
        returnTransition.setInterpolator(interpolator)

        // set the transitions to be used for the dialog button.
        findViewById<AppCompatButton>(R.id
            .dialogButton)?.let {
            enterTransition.addTarget(it)
            returnTransition.addTarget(it)
        }
        window.setSharedElementEnterTransition(enterTransition)
        window.setSharedElementReturnTransition(returnTransition)
    }

    /**
     * Variant that uses MorphTransition for both directions; the return call passes its arguments
     * mirrored from the enter call, with the two colour resources swapped for the dialog ones,
     * dialog_corners and 100 swapped, and true replaced by false.
     */
    @TargetApi(LOLLIPOP) fun setupColoredSharedElementTransitions() {
        val motion = ArcMotion()
        motion.setMinimumHorizontalAngle(50f)
        motion.setMinimumVerticalAngle(50f)
        val interpolator = AnimationUtils.loadInterpolator(this, android.R
            .interpolator.fast_out_slow_in)

        // transition for the fab (which is the shared element) to transform to the dialog
        val enterTransition = MorphTransition(ContextCompat.getColor(this, R.color.fab_background_color), ContextCompat.getColor(this, R.color.white_1000), 100, resources.getDimensionPixelSize(R.dimen.dialog_corners), true)
        // Uses the same arc motion and interpolator as setupSharedElementTransitions.
        enterTransition.setPathMotion(motion)
        enterTransition.setInterpolator(interpolator)
        val returnTransition = MorphTransition(ContextCompat.getColor(this, R.color.dialog_background_color), ContextCompat.getColor(this, R.color.blue_grey_900), resources.getDimensionPixelSize(R.dimen.dialog_corners), 100, false)
        returnTransition.setPathMotion(motion)
        returnTransition.setInterpolator(interpolator)

        // set the transitions to be used for the dialog button.
        findViewById<AppCompatButton>(R.id
            .dialogButton)?.let {
            enterTransition.addTarget(it)
            returnTransition.addTarget(it)
        }
        window.setSharedElementEnterTransition(enterTransition)
        window.setSharedElementReturnTransition(returnTransition)
    }

    /**
     * Shared by the root view and the container; every click it receives goes through dismiss.
     */
    private val dismissListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            dismiss()
        }
    }

    /**
     * Returning true consumes every touch on the dialog container, so taps inside the dialog never
     * reach the root's dismiss listener.
     */
    private val interceptTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * Back goes through dismiss so the result and the return morph match a tap outside.
     */
    override fun onBackPressed() {
        dismiss()
    }

    /**
     * Reports RESULT_CANCELED to the caller of startForResult; on Lollipop and later,
     * finishAfterTransition plays the morph back into the fab before finishing.
     */
    fun dismiss() {
        setResult(Activity.RESULT_CANCELED)
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition()
        } else {
            finish()
        }
    }


    /**
     * Reads the cart name from the edit text, and returns false on every path.
     */
    fun createCart(): Boolean {
        try {
            // API version 3, item type inapp and a null continuation token fetch the first page of
            // owned one-time items.
            val ownedItems = service!!.getPurchases(3, packageName,
                "inapp", null)
            val response = ownedItems.getInt("RESPONSE_CODE")
            // Zero is the billing success code; any other code leaves the dialog open with nothing
            // done.
            if (response == 0) {
                val ownedSkus = ownedItems.getStringArrayList(
                    "INAPP_PURCHASE_ITEM_LIST")
                // Owners of the unlock item skip the limit check and write the cart directly.
                if (ownedSkus.contains("unlock_carts_limit_1.0")) {
                    var cart = Cart(name = findViewById<AppCompatEditText>(R.id.dialogEditText).text.toString(),
                        userId = CommonData.getUserId(),
                        createdAt = System.currentTimeMillis())
                    // The activity closes only when the write succeeds; on a database error the
                    // dialog stays open.
                    FirebaseDB.addCart(cart) { databaseError, databaseReference ->
                        databaseError?.let {
                        } ?: run {
                            dismiss()
                        }
                    }
                } else {
                    // A single read of this user's carts decides whether the free limit is
                    // reached.
                    FirebaseDB.findCartByUserId(CommonData.getUserId()).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // For example, with 3 existing carts the limit dialog appears, while
                            // with 2 the third cart is added.
                            if (dataSnapshot.childrenCount >= 3) {
                                MaterialDialog.Builder(this@DialogActivity).autoDismiss(true)
                                    .title("Limit of cart reached")
                                    .content("Looks like you've reached your max number of carts, you can get unlimited carts with a one-time in-app purchase")
                                    .positiveText("Unlock")
                                    .negativeText("Cancel")
                                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                                unlockCarts()
                                        }
                                    }).build().show()
                                // Stops here so that no cart is written while the limit dialog is
                                // showing.
                                return
                            }
                            var cart = Cart(name = findViewById<AppCompatEditText>(R.id.dialogEditText).text.toString(),
                                userId = CommonData.getUserId(),
                                createdAt = System.currentTimeMillis())
                            FirebaseDB.addCart(cart) { databaseError, databaseReference ->
                                databaseError?.let {
                                } ?: run {
                                    dismiss()
                                }
                            }
                        }

                        // A cancelled read does nothing, so the dialog stays open.
                        override fun onCancelled(databaseError: DatabaseError) {
                        }
                    })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    companion object {
        /**
         * Opens the dialog without a transition or a result.
         */
        fun start(activity: Activity) {
            val i = Intent(activity, DialogActivity::class.java)
            activity.startActivity(i)
        }

        /**
         * The view becomes the shared element under the transition_dialog name, and request code
         * 101 is what the caller receives with dismiss's RESULT_CANCELED.
         */
        fun startForResult(activity: Activity, view: View?) {
            val i = Intent(activity, DialogActivity::class.java)
            val options: ActivityOptions = ActivityOptions.
                makeSceneTransitionAnimation(activity, view, activity
                    .getString(R.string.transition_dialog))
            activity.startActivityForResult(i, 101, options.toBundle())
        }

        /**
         * Returns the name of the first Google account on the device, or null when there is none;
         * unlockCarts passes it as the developer payload.
         */
        fun getEmail(mContext: Context?): String? {
            val accountManager =
                AccountManager.get(mContext)
            val account: Account? = getAccount(accountManager)
            return account?.name

        }

        private fun getAccount(accountManager: AccountManager): Account? {
            val accounts = accountManager.getAccountsByType("com.google")
            return if (accounts.isNotEmpty()) accounts[0] else null
        }
    }

    /**
     * Starts the in-app purchase flow for unlocking the carts limit: gets a buy intent from the
     * InAppBillingService binder and starts its intent sender for result.
     * The result of the purchase flow is handled in onActivityResult.
     */
    private fun unlockCarts() {
        try {
            val buyIntentBundle = service!!.getBuyIntent(
                3, packageName, "unlock_carts_limit_1.0",
                "inapp", getEmail(this))
            // The purchase screen comes as a PendingIntent under BUY_INTENT; request code 1002
            // routes its result to onActivityResult.
            val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>("BUY_INTENT")
            // An empty fill-in intent with zero flag masks, flag values and extra flags starts the
            // sender unchanged.
            startIntentSenderForResult(pendingIntent.intentSender,
                1002, Intent(), 0, 0, 0)

        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }

    }

    /**
     * Handles only the purchase flow's 1002 result, and data is expected to be non-null for that
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1002) {
            val purchaseData = data!!.getStringExtra("INAPP_PURCHASE_DATA")
            // Cancelled or failed purchases are ignored; nothing is stored here, so createCart
            // picks up the unlock on its next getPurchases call.
            if (resultCode == RESULT_OK) {
                try {
                    // If the purchase JSON cannot be parsed or has no productId, the JSONException
                    // skips the thank-you toast.
                    JSONObject(purchaseData).getString("productId")
                    Toast.makeText(this, "Carts limit unlocked, thanks for your purchase!", Toast
                        .LENGTH_LONG).show()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        }
    }
}
