/*
 * Shows the items of the view model's current cart with their total, lets the user add an item by
 * typing or by speech, and sets or clears an alarm reminder for the cart. Items arrive through one
 * Firebase ValueEventListener, which setupItemsListener builds, setItemsListener attaches and
 * removeItemsListener detaches. Each data change rebuilds the list, recomputes the total and
 * refreshes the adapter. A reminder is a broadcast to AlarmReceiver whose request code is stored
 * in Preferences under the cart id. A stored value of -1 means no reminder, and the menu icon
 * switches between timer and timer-off to match.
 */
package ralvolin.free.shoppingcart.single_cart

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import ralvolin.free.shoppingcart.CommonFragment
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.RequestCodeProvider
import ralvolin.free.shoppingcart.alarm.AlarmReceiver
import ralvolin.free.shoppingcart.database.FirebaseDB
import ralvolin.free.shoppingcart.preferences.Preferences
import ralvolin.free.shoppingcart.viewmodel.ShoppingCartViewModel

class CartFragment : CommonFragment() {

    /**
     * Activity-scoped, so it is shared with the activity. Its currentCart supplies the id used for
     * the Firebase query and the reminder key, and the name used for the toolbar title and the
     * alarm extras.
     */
    private val shoppingCartViewModel: ShoppingCartViewModel by activityViewModels()

    private var cartItemAdapter: CartItemAdapter? = null

    /**
     * Built once by setupItemsListener. The same instance must be passed to both
     * addValueEventListener and removeEventListener, or the removal would not match the
     * registration.
     */
    private var itemListener: ValueEventListener? = null

    /**
     * Read from the "from_notification" argument. While true, every preparation of the options
     * menu clears the stored reminder for this cart.
     */
    private var fromNotification = false

    /**
     * Assigned in onCreateOptionsMenu. removeReminder and clearNotificationAndRequestCode
     * dereference it with !!, so they rely on the menu having been created first.
     */
    private var reminder: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        // Must run before setItemsListener at the end of this method, because setItemsListener
        // dereferences itemListener with !!.
        setupItemsListener()
        if (arguments != null) {
            fromNotification = arguments.getBoolean("from_notification")
        }

        requireView().findViewById<RecyclerView>(R.id.activityCartRecycler).apply {
            layoutManager = LinearLayoutManager(this@CartFragment.context)
            this@CartFragment.context?.let {
                // The adapter is only created when a context is available; the listener reaches it
                // through null-safe calls and replaces its contents on every data change.
                cartItemAdapter = CartItemAdapter(
                    it,
                    shoppingCartViewModel.currentCart
                )
            }
            adapter = cartItemAdapter
        }

        requireView().findViewById<FloatingActionMenu>(R.id.activityCartFloatingMenu)
            .apply {
                setClosedOnTouchOutside(true)
            }

        val fabWrite =
            view.findViewById<FloatingActionButton>(R.id.menu_item_write)
        val fabSpeech =
            view.findViewById<FloatingActionButton>(R.id.menu_item_speech)
        // Both buttons end in launchCartDialog. Writing opens it with an empty name, and speech
        // opens it from onActivityResult with the recognised word.
        fabWrite.setOnClickListener(PromptWriteInput())
        fabSpeech.setOnClickListener(PromptSpeechInput())

        // The listener is attached here and removed in onDestroyView. Both look up the items of the
        // current cart by its id.
        setItemsListener()
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        inflater.inflate(
            R.menu.activity_cart_menu,
            menu
        )
        reminder =
            menu.findItem(R.id.menu_single_cart_reminder)
        super.onCreateOptionsMenu(
            menu,
            inflater
        )
    }

    /**
     * Brings the reminder icon in line with the stored state. With a stored code, FLAG_NO_CREATE
     * only looks up an existing broadcast PendingIntent and returns null if none matches. A null
     * result means the stored code no longer has an alarm behind it, so the code is cleared.
     * Matching ignores extras, so getIntent's cart_id does not affect the lookup; only the
     * AlarmReceiver target and the request code matter.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val context = requireContext()
        var requestCode: Int = Preferences.getCartAndRequestCode(
            context,
            shoppingCartViewModel.currentCart?.id
        )
        if (requestCode != -1) {
            reminder!!.setIcon(R.drawable.ic_timer_off_white_24dp)
            val existingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                getIntent(
                    context,
                    shoppingCartViewModel.currentCart?.id
                ),
                PendingIntent.FLAG_NO_CREATE
            )
            if (existingIntent == null) {
                clearNotificationAndRequestCode()
            }
        }
        // This runs on every menu preparation while the flag is set, not just the first one.
        if (fromNotification) {
            clearNotificationAndRequestCode()
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Only the reminder item is handled here. With no stored code, a date picker opens, then a
     * time picker; with a stored code, the user is asked to confirm removal. The superclass result
     * is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_single_cart_reminder) {
            val context = requireContext()
            // Find out if there is a reminder for this cart.
            val requestCode: Int = Preferences.getCartAndRequestCode(
                context,
                shoppingCartViewModel.currentCart?.id
            )
            if (requestCode == -1) {
                val now = Calendar.getInstance()
                // Starts as the current moment, then the date fields and time fields are
                // overwritten. Milliseconds are not reset, so picking 18:30 gives 18:30:00 plus
                // the current millisecond count.
                val pickedCalendar = Calendar.getInstance()
                context?.let {
                    DatePickerDialog(
                        it,
                        DatePickerDialog.OnDateSetListener { // Once the date is set, show dialog to pick the time.
                                _, year, monthOfYear, dayOfMonth ->
                            pickedCalendar[Calendar.YEAR] = year
                            // Calendar.MONTH is zero-based, as is the picker's monthOfYear, so the
                            // value is passed through unchanged.
                            pickedCalendar[Calendar.MONTH] = monthOfYear
                            pickedCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                            TimePickerDialog(
                                context,
                                TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                                    pickedCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
                                    pickedCalendar[Calendar.MINUTE] = minute
                                    pickedCalendar[Calendar.SECOND] = 0
                                    createReminder(pickedCalendar)
                                },
                                now[Calendar.HOUR_OF_DAY],
                                now[Calendar.MINUTE],
                                false
                            ).show()
                        },
                        now[Calendar.YEAR],
                        now[Calendar.MONTH],
                        now[Calendar.DAY_OF_MONTH]
                    ).show()
                }
            } else {
                // The requestCode looked up above is captured for removeReminder when the user
                // confirms.
                MaterialDialog.Builder(requireActivity())
                    .title("Remove reminder")
                    .content("You're going to remove this reminder, are you sure?")
                    .autoDismiss(true)
                    .positiveText("YES")
                    .negativeText("NO")
                    .onPositive { _, _ ->
                        removeReminder(
                            requestCode
                        )
                    }
                    .build()
                    .show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        // 129 is the request code of the speech recognition started in PromptSpeechInput.
        if (requestCode == 129 &&
            resultCode == Activity.RESULT_OK && data != null
        ) {
            // Get the speech-recognized text strings
            val resultList = data.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS
            )!!
            if (resultList.size == 1) {
                launchCartDialog(resultList[0])
            } else {
                MaterialDialog.Builder(requireActivity())
                    .title("Pick a word")
                    .items(
                        *resultList.toTypedArray()
                    )
                    .itemsCallback { _, _, _, text -> launchCartDialog(text.toString()) }
                    .build()
                    .show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching here stops Firebase from calling onDataChange after the view is gone, where
        // setTotal's requireView would throw.
        removeItemsListener()
    }

    override fun onResume() {
        super.onResume()
        // The title is refreshed on every resume, so it follows the current cart of the shared
        // view model.
        getMainActivity()?.setToolbarTitle(shoppingCartViewModel.currentCart?.name)
    }

    /**
     * Schedules an alarm for the picked time. The same request code is used for the PendingIntent
     * and stored in Preferences under the cart id. AlarmReceiver gets the cart id, the cart name
     * and that code as extras. FLAG_UPDATE_CURRENT replaces the extras of any matching intent.
     * RTC_WAKEUP fires at wall-clock time, and a time already past fires at once. A
     * NullPointerException is caught and only printed, so no toast appears.
     */
    fun createReminder(pickedCalendar: Calendar) {
        try {
            // Generate a request code for the new pending intent.
            val requestCode =
                RequestCodeProvider.getRequestCode(
                    context,
                    shoppingCartViewModel.currentCart?.id
                )
            // Create a new pending intent to trigger the AlarmReceiver.
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.putExtra(
                "cart_id",
                shoppingCartViewModel.currentCart?.id
            )
            intent.putExtra(
                "cart_name",
                shoppingCartViewModel.currentCart?.name
            )
            intent.putExtra(
                "request_code",
                requestCode
            )

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = activity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager[AlarmManager.RTC_WAKEUP, pickedCalendar.timeInMillis] = pendingIntent
            reminder?.setIcon(R.drawable.ic_timer_off_white_24dp)
            // The code is stored after scheduling, so onPrepareOptionsMenu and
            // onOptionsItemSelected now see a reminder for this cart.
            Preferences.addCartAndRequestCode(
                requireContext(),
                shoppingCartViewModel.currentCart?.id,
                requestCode
            )
            Toast.makeText(
                context,
                "Reminder set",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds an intent to AlarmReceiver with the same request code. Matching ignores extras, so
     * the PendingIntent equals the scheduled one and cancel removes that alarm. The icon is then
     * reset and the stored code dropped. A NullPointerException, such as from the reminder item
     * being null, shows a failure toast instead.
     */
    private fun removeReminder(requestCode: Int) {
        try {
            val intent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            reminder!!.setIcon(R.drawable.ic_timer_white_24dp)
            Preferences.removeCartAndRequestCode(
                requireContext(),
                shoppingCartViewModel.currentCart?.id
            )
            Toast.makeText(
                context,
                "Reminder removed",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Toast.makeText(
                context,
                "Couldn't remove this reminder",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * With no current cart id, nothing is written and the dialog stays open. Otherwise the dialog
     * is dismissed in the write's completion callback, and the list itself updates through the
     * items listener.
     */
    private fun addItemToCart(
        item: CartItem,
        dialog: MaterialDialog
    ) {
        shoppingCartViewModel.currentCart?.id?.let {
            FirebaseDB.addItem(it, item)
            { _, _ ->
                // The item list is refreshed by the items listener, so only the dialog is dismissed here.
                dialog.dismiss()
            }
        }
    }

    /**
     * availableWord pre-fills the name field; null leaves it empty.
     */
    private fun launchCartDialog(availableWord: String?) {
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.add_item_dialog, null, false)
        layout.findViewById<EditText>(R.id.add_item_dialog_name).setText(availableWord)

        val dialog = MaterialDialog.Builder(requireActivity())
            .theme(Theme.LIGHT)
            .customView(layout, false)
            .positiveText("ADD TO CART")
            .negativeText("CANCEL")
            .onPositive { dialog, _ ->
                val v = dialog.customView as ViewGroup?
                val names = v!!.findViewById<EditText>(R.id.add_item_dialog_name)
                val quantities = v.findViewById<EditText>(R.id.add_item_dialog_quantity)
                val prices = v.findViewById<EditText>(R.id.add_item_dialog_price)
                val name = names.text.toString()
                val quantityString = quantities.text.toString()
                val priceString = prices.text.toString()
                // An empty quantity field becomes 0.
                val quantity: Int =
                    if (quantityString.isNotEmpty()) quantityString.toInt() else 0
                // An empty price becomes 0.00. Other input is rounded half-even to two decimals,
                // so "2.345" gives 2.34 and "2.355" gives 2.36, and the result is then stored as a
                // Float.
                val price = BigDecimal(if (priceString.isEmpty()) "0" else priceString)
                    .setScale(2, RoundingMode.HALF_EVEN)
                val newItem = CartItem()
                newItem.name = name
                newItem.quantity = quantity
                newItem.price = price.toFloat()
                addItemToCart(newItem, dialog)
            }
            .onNegative { dialog: MaterialDialog, _ -> dialog.dismiss() }
            .build()
        try {
            // Asks for the soft keyboard to be visible when the dialog appears.
            dialog.window
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Closes the floating menu and opens the add dialog with no pre-filled name.
     */
    private inner class PromptWriteInput :
        View.OnClickListener {
        override fun onClick(view: View) {
            requireView().findViewById<FloatingActionMenu>(R.id.activityCartFloatingMenu)
                ?.close(true)
            launchCartDialog(null)
        }
    }

    /**
     * Starts free-form recognition in the default locale. The result comes back in
     * onActivityResult under request code 129, and a device with no recogniser activity gets a
     * toast instead.
     */
    private inner class PromptSpeechInput :
        View.OnClickListener {

        override fun onClick(view: View) {
            requireView()
                .findViewById<FloatingActionMenu>(R.id.activityCartFloatingMenu)
                ?.close(true)
            // Set up a free-form speech recognition request
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE,
                    Locale.getDefault()
                )
                putExtra(
                    RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.speech_prompt)
                )
            }

            try {
                startActivityForResult(
                    intent, 129
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Each line is price times quantity, rounded half-even to two decimals before it is added. For
     * example, 1.99f × 3 is about 5.9700000286 and becomes 5.97. A total of scale 0 plus scale-2
     * values keeps scale 2, so "5.97" is shown. A null or empty collection shows "0.00".
     */
    private fun setTotal(items: Collection<CartItem?>?) {
        if (items == null || items.isEmpty()) {
            val total =
                requireView().findViewById<TextView>(
                    R.id.activityCartTotal
                )
            total.text = "0.00"
        } else {
            var total = BigDecimal(0)
            for (item in items) {
                val subItemValue = BigDecimal(item!!.price * (item.quantity.toDouble()))
                    .setScale(2, RoundingMode.HALF_EVEN)
                total = total.add(subItemValue)
            }
            val totalTextView =
                requireView().findViewById<TextView>(
                    R.id.activityCartTotal
                )
            totalTextView.text = String.format(Locale.getDefault(), "%1s", total.toString())
        }
    }

    /**
     * The listener is created only once, so calling this again keeps the same instance.
     * onDataChange converts each child, sets its id from the child key and skips children that
     * convert to null. onCancelled does nothing, so the last shown list and total remain.
     */
    private fun setupItemsListener() {
        if (itemListener == null) {
            itemListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val items: MutableList<CartItem?> =
                        ArrayList()
                    for (itemSnapshot in dataSnapshot.children) {
                        val value = itemSnapshot.getValue(CartItem::class.java)
                        value?.let {
                            it.id = itemSnapshot.key
                            items.add(it)
                        }
                    }
                    setTotal(items)
                    cartItemAdapter?.setItems(ArrayList(items.filterNotNull()))
                    cartItemAdapter?.notifyDataSetChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // failed to read value
                }
            }
        }
    }

    /**
     * With no current cart id, no query is built and nothing is attached.
     */
    private fun setItemsListener() {
        val itemsQuery =
            shoppingCartViewModel.currentCart?.id?.let { FirebaseDB.findItemsByCartId(it) }
        itemsQuery?.addValueEventListener(itemListener!!)
    }

    /**
     * The query is rebuilt from the current cart id; when that id is null, nothing is removed.
     */
    private fun removeItemsListener() {
        val itemsQuery =
            shoppingCartViewModel.currentCart?.id?.let {
                FirebaseDB.findItemsByCartId(
                    it
                )
            }
        itemsQuery?.removeEventListener(itemListener!!)
    }

    /**
     * Cancels the notification and the alarm stored for the current cart
     * and removes its request code from the preferences.
     */
    private fun clearNotificationAndRequestCode() {
        val requestCode: Int = Preferences.getCartAndRequestCode(
            requireContext(),
            shoppingCartViewModel.currentCart?.id
        )
        // Acts only when a code is stored and a cart is selected. The notification with an id
        // equal to the request code is cancelled, then the alarm is cancelled the same way as in
        // removeReminder.
        if (requestCode != -1 && shoppingCartViewModel.currentCart?.id != null) {
            val manager: NotificationManagerCompat = NotificationManagerCompat.from(requireContext())
            manager.cancel(requestCode)
            try {
                val intent = Intent(context, AlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                reminder!!.setIcon(R.drawable.ic_timer_white_24dp)
                Preferences.removeCartAndRequestCode(
                    requireContext(),
                    shoppingCartViewModel.currentCart?.id
                )
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Builds an intent that matches the reminder broadcasts for PendingIntent lookups. Only
         * the AlarmReceiver target counts for matching; the cart_id extra does not.
         */
        fun getIntent(
            context: Context?,
            cartId: String?
        ): Intent {
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.putExtra("cart_id", cartId)
            return intent
        }
    }
}
