/*
 * Signs the user in with a Google account, trades its ID token for a Firebase credential, then
 * asks SubscriptionManager whether this device may use the account. Control runs from the button
 * to signInWithGoogle, through the Google sign-in screen to googleLauncher, then to
 * firebaseAuthWithGoogle and finally to MainActivity. The click turns the loading overlay on, and
 * every failure path turns it off again.
 */
package com.fenranix.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var googleSignInClient: GoogleSignInClient
    lateinit var auth: FirebaseAuth
    private lateinit var btnGoogle: View
    private lateinit var loadingOverlay: View

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val googleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException with a status code when the Google account could
                // not be obtained, and that code is logged and shown.
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                showLoading(false)
                Log.e("FENRANIX", "Google sign in failed code: ${e.statusCode}")
                Toast.makeText(this, "Google sign in failed: ${e.statusCode}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // A cancelled or failed sign-in screen only hides the overlay, with no message.
            showLoading(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()

        // Web client ID used to request the Google ID token
        val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

        // The requested ID token is what firebaseAuthWithGoogle later exchanges for a Firebase
        // credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        btnGoogle = findViewById(R.id.btn_google_signin)
        loadingOverlay = findViewById(R.id.loading_overlay)
        
        // Load Google Logo via Glide
        val logoImg = findViewById<ImageView>(R.id.iv_google_logo)
        Glide.with(this)
            .load("https://www.gstatic.com/images/branding/product/1x/googleg_48dp.png")
            .into(logoImg)

        btnGoogle.setOnClickListener { signInWithGoogle() }

        // Focus the button so it can be used with the remote
        btnGoogle.requestFocus()
    }

    fun showLoading(show: Boolean) {
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun signInWithGoogle() {
        showLoading(true)
        val intent = googleSignInClient.signInIntent
        googleLauncher.launch(intent)
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // The second argument is the access token, which is not needed when an ID token is given.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        // Passing this scopes the listener to the activity, so it is removed when the activity
        // stops.
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                Log.d("FENRANIX", "FirebaseAuth success")
                // The subscription check runs inside lifecycleScope, so it is tied to this
                // activity and cancelled if the activity is destroyed.
                lifecycleScope.launch {
                    val status = SubscriptionManager.checkSubscriptionStatus(this@LoginActivity)
                    showLoading(false)

                    Log.d("FENRANIX", "Subscription status: $status")

                    // Only DEVICE_LIMIT_REACHED blocks entry: it signs out of Firebase and leaves
                    // the user on this screen. Any other status opens MainActivity and finishes
                    // this screen, so Back does not return to login.
                    if (status == SubscriptionManager.SubscriptionStatus.DEVICE_LIMIT_REACHED) {
                        Toast.makeText(this@LoginActivity, "Device limit reached for this account.", Toast.LENGTH_LONG).show()
                        auth.signOut()
                    } else {
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                }
            } else {
                showLoading(false)
                val message = task.exception?.message ?: "Unknown"
                Log.e("FENRANIX", "FirebaseAuth Failed: $message")
                Toast.makeText(this, "Auth Failed: $message", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
