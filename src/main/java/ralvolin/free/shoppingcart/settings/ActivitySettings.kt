/*
 * The settings screen wires each settings button to its action: viewing licenses, buying the two
 * in-app products, opening the privacy policy, deleting the account, contacting support, exporting
 * carts to a text file and logging out. It binds to the Play in-app billing service in onCreate
 * and unbinds in onDestroy; the bound interface in mService is the only state the purchase
 * listeners rely on. Account deletion is a chain: a confirm dialog calls signIn, whose result
 * (request 4040) reaches onActivityResult, then firebaseReAuth, then deleteCartsByUserId and the
 * account delete. Export runs retrieveData directly, or only after the permission result for
 * request 4041 grants storage access.
 */
package ralvolin.free.shoppingcart.settings

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.RemoteException
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.android.vending.billing.IInAppBillingService
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import de.psdev.licensesdialog.LicensesDialog
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20
import de.psdev.licensesdialog.licenses.License
import de.psdev.licensesdialog.licenses.MITLicense
import de.psdev.licensesdialog.model.Notice

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter

import kotlinx.android.synthetic.main.activity_settings.*

import org.json.JSONException
import org.json.JSONObject

import ralvolin.free.shoppingcart.Cart
import ralvolin.free.shoppingcart.CommonActivity
import ralvolin.free.shoppingcart.CommonData
import ralvolin.free.shoppingcart.LaunchActivity
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.database.FirebaseDB
import ralvolin.free.shoppingcart.preferences.Preferences

class ActivitySettings : CommonActivity() {
    /**
     * Set only by the connection callbacks, so it is null until onServiceConnected runs and again
     * after a disconnect; the purchase listeners call it with ?. and do nothing in those windows.
     */
    var mService: IInAppBillingService? = null
    /**
     * Kept as a field so onDestroy can unbind the same connection object that was bound here.
     */
    private var mServiceConn: ServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.activitySettingsToolbar))
        supportActionBar!!.title = "Settings"

        mServiceConn = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                mService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mService = IInAppBillingService.Stub.asInterface(service)
            }
        }

        // setPackage makes the service intent explicit, which bindService requires on Android 5.0
        // and later.
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.setPackage("com.android.vending")
        // The connection was assigned just above, so this bind runs on every onCreate.
        if (mServiceConn != null) {
            bindService(serviceIntent, mServiceConn!!, Context.BIND_AUTO_CREATE)
        }
        view_licenses.setOnClickListener(LicensesClickListener())
        remove_ads.setOnClickListener(RemoveAdsListener())
        unlock_carts.setOnClickListener(UnlockCartsLimitListener())

        settings_privacy_policy.setOnClickListener {
            val openInBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"))
            startActivity(openInBrowser)
        }

        // Confirming does not delete anything yet; it starts a fresh Google sign-in, and deletion
        // continues in onActivityResult under request code 4040.
        settings_delete_account.setOnClickListener {
            MaterialDialog.Builder(this@ActivitySettings)
                    .title("Do you really want to delete your account?")
                    .content("All your carts will be deleted and you will not be able to recover them after")
                    .autoDismiss(true)
                    .positiveText("Delete")
                    .negativeText("Close")
                    .onPositive { _, _ -> signIn() }
                    .build()
                    .show()
        }

        settings_contact.setOnClickListener {
            val contactIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@shop.example"))
                putExtra(Intent.EXTRA_SUBJECT, "Shopping Cart")
                type = "message/rfc822"
            }
            startActivity(Intent.createChooser(contactIntent, "Contact us by..."))
        }

        // Without write permission the user first sees an explanation, and the request uses code
        // 4041, which onRequestPermissionsResult matches before calling retrieveData.
        settingsExportData.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this@ActivitySettings, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MaterialDialog.Builder(this@ActivitySettings)
                        .title("Permission needed")
                        .content("We need your permission to save your data on your phone memory")
                        .autoDismiss(true)
                        .positiveText("Continue")
                        .negativeText("Dismiss")
                        .onPositive { _, _ -> ActivityCompat.requestPermissions(this@ActivitySettings, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 4041) }
                        .build()
                        .show()
            } else {
                retrieveData()
            }
        }

        // Firebase sign-out, clearing preferences and returning to the launch screen happen only
        // if the Google sign-out task succeeds; on failure the user stays signed in with no
        // message.
        settingsLogout.setOnClickListener {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.web_client_id))
                    .requestEmail()
                    .build()
            val googleSignInClient = GoogleSignIn.getClient(this@ActivitySettings, gso)
            googleSignInClient.signOut().addOnCompleteListener { logoutTask ->
                if (logoutTask.isSuccessful && logoutTask.isComplete) {
                    FirebaseAuth.getInstance().signOut()
                    Preferences.clearAll(this@ActivitySettings)
                    LaunchActivity.start(this@ActivitySettings)
                }
            }
        }
    }

    /**
     * Reads the current user's carts once and writes their names to a text file on external
     * storage; the progress dialog cannot be cancelled and is dismissed in both callbacks so it
     * never stays on screen.
     */
    fun retrieveData() {
        val dialog = MaterialDialog.Builder(this@ActivitySettings).title("Fetching data")
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build()
        dialog.show()
        FirebaseDB.findCartByUserId(CommonData.getUserId()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dialog.dismiss()
                val builder = StringBuilder()
                // Each cart adds its name, a colon and a newline; carts named "Milk" and "Party"
                // give "Milk:\nParty:\n", and println adds one more newline at the end.
                for (snapshot in dataSnapshot.children) {
                    val cart = snapshot.getValue(Cart::class.java)
                    builder.append(cart!!.name)
                    builder.append(":")
                    builder.append("\n")
                }
                val extPath = Environment.getExternalStorageDirectory().toString() + "/ShoppingCart"
                val dir = File(extPath)
                // The result of mkdir is ignored; it returns false when the folder already exists,
                // and the file is then created in the existing folder.
                dir.mkdir()
                val file = File(dir, "shopping_cart_data.txt")
                try {
                    // FileOutputStream opened without append truncates the file, so each export
                    // replaces the previous one.
                    val fos = FileOutputStream(file)
                    val pw = PrintWriter(fos)
                    pw.println(builder.toString())
                    pw.flush()
                    pw.close()
                    fos.close()
                    Toast.makeText(this@ActivitySettings, "File created in ${file.path}", Toast.LENGTH_SHORT).show()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(this@ActivitySettings, "Couldn't create ${file.path}", Toast.LENGTH_SHORT).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this@ActivitySettings, "Couldn't create ${file.path}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                dialog.dismiss()
                Toast.makeText(this@ActivitySettings, "Couldn't fetch data", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Reads the user's carts once and issues a removeValue for each child; the removals are not
     * awaited, and a cancelled read is ignored.
     */
    fun deleteCartsByUserId(userId: String) {
        FirebaseDB.findCartByUserId(userId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snapshot in dataSnapshot.children) {
                    snapshot.ref.removeValue()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    override fun onDestroy() {
        // Unbinding before super.onDestroy releases the billing service connection made in
        // onCreate.
        if (mServiceConn != null) {
            unbindService(mServiceConn!!)
        }
        super.onDestroy()
    }

    /**
     * Handles three request codes: 1001 and 1002 come from the two purchase listeners, and 4040
     * from signIn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1001) {
            // The purchase data is a JSON string returned by the billing flow.
            val purchaseData = data!!.getStringExtra("INAPP_PURCHASE_DATA")

            if (resultCode == Activity.RESULT_OK) {
                try {
                    val jo = JSONObject(purchaseData)
                    // Reading productId works as a check: a missing key or malformed JSON throws
                    // JSONException and skips the thank-you toast.
                    jo.getString("productId")
                    Toast.makeText(this, "Ads Removed, Thanks for your purchase!", Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

        if (requestCode == 1002) {
            val purchaseData = data!!.getStringExtra("INAPP_PURCHASE_DATA")

            if (resultCode == Activity.RESULT_OK) {
                try {
                    val jo = JSONObject(purchaseData)
                    jo.getString("productId")
                    // Same check as the remove-ads branch, for the carts limit purchase.
                    Toast.makeText(this, "Carts limit unlocked, thanks for your purchase!", Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

        if (requestCode == 4040) {
            // getResult throws ApiException when sign-in fails or is cancelled, so firebaseReAuth
            // runs only with a signed-in account.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                firebaseReAuth(account)
            } catch (e: ApiException) {
                e.printStackTrace()
            }

        }
    }

    // Re-authenticates with the fresh Google account, then deletes the user's carts and account
    private fun firebaseReAuth(acct: GoogleSignInAccount?) {
        if (acct != null) {
            // The ID token is present because signIn requests it with the web client ID; the
            // access token argument is null.
            val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
            val mAuth = FirebaseAuth.getInstance()
            val user = mAuth.currentUser

            // Firebase refuses to delete an account without a recent sign-in, which is why the
            // user is reauthenticated before delete is called.
            if (user != null) {
                try {
                    user.reauthenticate(credential).addOnCompleteListener { reauthTask ->
                        if (reauthTask.isSuccessful) {
                            //reauthentication succeeded
                            deleteCartsByUserId(user.uid)
                            //delete the user
                            user.delete().addOnCompleteListener { deleteTask ->
                                if (deleteTask.isSuccessful) {
                                    // Returning to the launch screen happens only after the
                                    // account deletion succeeds.
                                    LaunchActivity.start(this@ActivitySettings)
                                }
                            }
                        } else {
                            Toast.makeText(this@ActivitySettings, "Please try again", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (npe: NullPointerException) {
                    npe.printStackTrace()
                    Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * Opens a chooser to share the app's store page as plain text.
     */
    fun share(view: View) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=ralvolin.free.shoppingcart")
            type = "text/plain"
        }
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the export permission request is handled here.
        if (requestCode == 4041) {
            // grantResults can be empty when the request is interrupted, so its size is checked
            // before reading the first entry.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                retrieveData()
            }
        }
    }

    /**
     * Uses the same sign-in options as logout; the requested ID token is what firebaseReAuth turns
     * into a credential.
     */
    fun signIn() {
        //Initialise sign in request
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))
                .requestEmail()
                .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        // The result comes back to onActivityResult under code 4040.
        startActivityForResult(signInIntent, 4040)
    }

    companion object {

        /**
         * Returns the name of the first account of type "com.google", or null when the device has
         * none; the purchase listeners pass it as the developer payload of getBuyIntent.
         */
        fun getEmail(mContext: Context): String? {
            val accountManager = AccountManager.get(mContext)
            val account = getAccount(accountManager)

            return account?.name
        }

        private fun getAccount(accountManager: AccountManager): Account? {
            val accounts = accountManager.getAccountsByType("com.google")
            return if (accounts.isNotEmpty()) accounts[0] else null
        }
    }

    inner class LicensesClickListener : View.OnClickListener {
        var names = arrayOf("Material Dialogs", "Licenses Dialog")
        var urls = arrayOf("https://github.com/afollestad/material-dialogs", "http://psdev.de")
        var copyrights = arrayOf("Copyright (c) 2014-2016 Alex Example", "Copyright (c) 2013-2015 Appwoodoo (appwoodoo.com)", "Copyright 2013 Sam Example <admin@licenses.example>")
        var licenses: Array<License> = arrayOf(MITLicense(), ApacheSoftwareLicense20())
        override fun onClick(v: View) {
            // autoDismiss(false) keeps the list open behind the license dialog, so the user can go
            // back and pick the other entry.
            MaterialDialog.Builder(this@ActivitySettings)
                    .theme(Theme.LIGHT)
                    .autoDismiss(false)
                    .cancelable(true)
                    .itemsCallback { _, _, which, _ ->
                        val notice = Notice(names[which], urls[which], copyrights[which], licenses[which])
                        LicensesDialog.Builder(this@ActivitySettings).setNotices(notice).build().show()
                    }
                    .items(*names)
                    .build()
                    .show()
        }
    }

    /**
     * Requests a buy intent for the remove-ads product; if the service is not yet bound, or the
     * bundle has no BUY_INTENT, the click does nothing.
     */
    private inner class RemoveAdsListener : View.OnClickListener {

        override fun onClick(v: View) {

            try {
                // The first argument is billing API version 3, and "inapp" marks a one-time
                // product rather than a subscription.
                val buyIntentBundle = mService?.getBuyIntent(3, packageName,
                        "remove_ads_1.0", "inapp", getEmail(this@ActivitySettings))
                // Request code 1001 routes the purchase result to the matching branch in
                // onActivityResult.
                buyIntentBundle?.getParcelable<PendingIntent>("BUY_INTENT")?.let { startIntentSenderForResult(it.intentSender, 1001, Intent(), 0, 0, 0) }
            } catch (e: RemoteException) {
                e.printStackTrace()
            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Same flow as RemoveAdsListener, for the carts limit product, and it reports its result under
     * code 1002.
     */
    private inner class UnlockCartsLimitListener : View.OnClickListener {

        override fun onClick(v: View) {

            try {
                val buyIntentBundle = mService?.getBuyIntent(3, packageName,
                        "unlock_carts_limit_1.0", "inapp", getEmail(this@ActivitySettings))
                // Launched with the PendingIntent's sender; any SendIntentException is caught
                // below and only logged.
                buyIntentBundle?.getParcelable<PendingIntent>("BUY_INTENT")?.let { startIntentSenderForResult(it.intentSender, 1002, Intent(), 0, 0, 0) }
            } catch (e: RemoteException) {
                e.printStackTrace()
            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }

        }
    }
}
