/*
 * Hosts the login screen, which gates Google sign-in behind a privacy-policy checkbox and an age
 * dialog, then trades the Google ID token for a Firebase credential. Control runs from the button
 * click to signIn, through the Google account picker back into onActivityResult, then to
 * firebaseAuthWithGoogle. On success, handleAnimations starts the exit animations, and the end of
 * the top-view animation opens MainActivity. Any failure shows a toast and fades the sign-in
 * button back in. A Firebase auth listener is attached between onStart and onStop and only logs
 * state changes.
 */
package ralvolin.free.shoppingcart.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.Transformation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import com.afollestad.materialdialogs.MaterialDialog

import me.grantland.widget.AutofitTextView

import ralvolin.free.shoppingcart.Logger
import ralvolin.free.shoppingcart.MainActivity
import ralvolin.free.shoppingcart.R
import ralvolin.free.shoppingcart.Utils

class LoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate; nullable so the lifecycle and sign-in methods can guard on it.
     */
    private var auth: FirebaseAuth? = null
    /**
     * Only logs sign-in state; it is added in onStart and removed in onStop so it is registered
     * only while the screen is visible.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()

        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                Logger.log(LoginActivity::class.java, "User signed in")
            } else {
                Logger.log(LoginActivity::class.java, "User signed out")
            }
        }

        findViewById<SignInButton>(R.id.signInButton).setSize(SignInButton.SIZE_WIDE)
        // Sign-in needs the privacy policy checkbox, then an age confirmation dialog
        findViewById<SignInButton>(R.id.signInButton).setOnClickListener(View.OnClickListener {
            // The checkbox is read at click time, so ticking it after a refused click lets the
            // next click through.
            if (findViewById<CheckBox>(R.id.sign_in_checkbox).isChecked) {
                MaterialDialog.Builder(this@LoginActivity)
                    .title("Age check")
                    .content("For EU residents, press continue to declare that you're at least 16 years old")
                    .autoDismiss(true)
                    .positiveText("Continue")
                    .negativeText("Cancel")
                    .neutralText("Ignore")
                    .onPositive(MaterialDialog.SingleButtonCallback { dialog, which -> signIn() })
                    .onNeutral(MaterialDialog.SingleButtonCallback { dialog, which -> signIn() })
                    .build()
                    .show()
            } else {
                Toast.makeText(this@LoginActivity, "Please confirm that you've read our privacy policy", Toast.LENGTH_SHORT).show()
            }
        })

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N); older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<AutofitTextView>(R.id.signInPrivacyPolicy).text = Html.fromHtml("I've read and agree to the <font color='yellow'>Privacy Policy</font>", Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            findViewById<AutofitTextView>(R.id.signInPrivacyPolicy).text = Html.fromHtml("I've read and agree to the <font color='yellow'>Privacy Policy</font>")
        }
        findViewById<AutofitTextView>(R.id.signInPrivacyPolicy).setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/policy"))
            startActivity(intent)
        })
    }

    public override fun onStart() {
        super.onStart()

        // Guards against onStart running when onCreate did not set the listener or the auth
        // instance.
        if (authListener != null && auth != null)
            auth!!.addAuthStateListener(authListener!!)
    }

    public override fun onStop() {
        super.onStop()

        if (authListener != null && auth != null)
            auth!!.removeAuthStateListener(authListener!!)
    }

    /**
     * Called only from the age dialog buttons; the result comes back through onActivityResult
     * under RC_SIGN_IN.
     */
    internal fun signIn() {
        // requestIdToken is needed because firebaseAuthWithGoogle builds the Firebase credential
        // from the account's ID token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))
                .requestEmail()
                .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val intent = googleSignInClient.signInIntent
        startActivityForResult(intent, RC_SIGN_IN)
        // Hides the button while the picker is open; each failure path calls fadeIn to restore it.
        fadeOut(findViewById(R.id.signInButton))
    }

    internal fun fadeIn(v: View) {
        v.animate()
                .alpha(1.0f)
                .setDuration(ANIM_DURATION)
                .start()
    }

    private fun fadeOut(v: View) {
        v.animate()
                .alpha(0.0f)
                .setDuration(ANIM_DURATION)
                .start()
    }

    /**
     * Moves the bottom view by raising its top margin, without changing its height.
     */
    private fun animateBottomOut() {
        val startHeight = findViewById<RelativeLayout>(R.id.activityLoginBottomView).height
        val startMargin = (findViewById<RelativeLayout>(R.id.activityLoginBottomView).layoutParams as ConstraintLayout.LayoutParams).topMargin

        val anim = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // For a 300 px tall view, step goes from 0 to (1 - 300) * 1 = -299, so topMargin
                // ends at startMargin + 299 and the view is pushed down by about its height.
                val step = ((1 - startHeight) * interpolatedTime).toInt()

                val params = findViewById<RelativeLayout>(R.id.activityLoginBottomView).layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = startMargin - step
                findViewById<RelativeLayout>(R.id.activityLoginBottomView).layoutParams = params
            }
        }
        anim.duration = ANIM_DURATION
        // fillAfter keeps the final frame after the 300 ms run instead of snapping back.
        anim.fillAfter = true
        anim.interpolator = DECEL_INTERPOLATOR
        findViewById<RelativeLayout>(R.id.activityLoginBottomView).startAnimation(anim)
    }

    // Shrinks the top view down to toolbar height, then opens the main screen
    private fun animateTopToToolbar() {
        // Heights are read once at start; each frame then works from these fixed values rather
        // than from the changing layout.
        val startHeight = findViewById<RelativeLayout>(R.id.activityLoginTopView).height
        val endHeight = Utils.pxFromDp(this, 56f).toInt()
        val startMargin = (findViewById<RelativeLayout>(R.id.activityLoginTopView).layoutParams as ConstraintLayout.LayoutParams).bottomMargin

        val anim = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // With startHeight 400 and endHeight 112 px, step ends at (112 - 400) = -288, so
                // bottomMargin grows by 288 and the top view's lower edge rises toward toolbar
                // height; at interpolatedTime 0.5 the step is -144.
                val step = ((endHeight - startHeight) * interpolatedTime).toInt()

                val params = findViewById<RelativeLayout>(R.id.activityLoginTopView).layoutParams as ConstraintLayout.LayoutParams
                params.bottomMargin = startMargin - step
                findViewById<RelativeLayout>(R.id.activityLoginTopView).layoutParams = params
            }
        }
        anim.duration = ANIM_DURATION
        anim.fillAfter = true
        anim.interpolator = DECEL_INTERPOLATOR
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // This is the only place that leaves the login screen after a successful sign-in,
                // so it fires only once this animation has finished.
                MainActivity.start(this@LoginActivity, this@LoginActivity)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        findViewById<RelativeLayout>(R.id.activityLoginTopView).startAnimation(anim)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            // A null result is handled the same way as a failed status.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            Logger.log(LoginActivity::class.java, result?.status.toString())
            // Only a successful Google result moves on to Firebase; everything else restores the
            // button so the user can retry.
            if (result != null && result.isSuccess) {
                firebaseAuthWithGoogle(result.signInAccount)
            } else {
                Toast.makeText(this, "Couldn't login with Google", Toast.LENGTH_LONG).show()
                fadeIn(findViewById(R.id.signInButton))
            }
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        // A missing account returns with no toast, and the sign-in button stays faded out.
        if (acct == null)
            return

        val credentials = GoogleAuthProvider.getCredential(acct.idToken, null)
        if (auth != null) {
            // The listener is tied to this activity, so the callback is not delivered to a stopped
            // screen.
            auth!!.signInWithCredential(credentials)
                    .addOnCompleteListener(this) { task ->
                        if (!task.isSuccessful) {
                            Log.w(TAG, "signInWithCredential", task.exception)
                            Toast.makeText(this, "Authentication failed, please try again.", Toast.LENGTH_SHORT).show()
                            fadeIn(findViewById(R.id.signInButton))
                        } else {
                            handleAnimations()
                        }
                    }
        }
    }

    /**
     * Runs only after Firebase sign-in succeeds; all animations share ANIM_DURATION and the
     * decelerate interpolator, so they finish together.
     */
    internal fun handleAnimations() {
        findViewById<AutofitTextView>(R.id.activityLoginTitle).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.activityLoginLogo).animate()
                .x(findViewById<RelativeLayout>(R.id.activityLoginTopView).width.toFloat())
                .setDuration(ANIM_DURATION)
                .setInterpolator(DECEL_INTERPOLATOR)
                .start()
        findViewById<AutofitTextView>(R.id.activityLoginTitle).animate()
                .alpha(0f)
                .setDuration(ANIM_DURATION)
                .setInterpolator(DECEL_INTERPOLATOR)
                .start()
        // The bottom and top animations run at the same time; only the top one has an end
        // listener.
        animateBottomOut()
        animateTopToToolbar()
    }

    companion object {
        /**
         * Both the activity and the context are taken because the intent is started from the
         * context while the transition override needs the activity.
         */
        fun start(activity: Activity, context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK makes this screen the only activity in a fresh task, so
            // Back cannot return to the screen that launched it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
            // Passing 0 for both animations, together with FLAG_ACTIVITY_NO_ANIMATION, makes the
            // switch instant.
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Request code that onActivityResult matches to recognise the Google sign-in result.
         */
        private val RC_SIGN_IN = 8007
        /**
         * Duration in milliseconds shared by the fades, the logo slide and both margin animations.
         */
        private val ANIM_DURATION = 300L
        /**
         * One shared instance is used by every animation here.
         */
        private val DECEL_INTERPOLATOR: Interpolator = DecelerateInterpolator()
        internal val TAG = LoginActivity::class.java.simpleName
    }
}
