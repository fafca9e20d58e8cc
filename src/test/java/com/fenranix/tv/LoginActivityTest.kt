/*
 * Checks LoginActivity's Google sign-in flow. A valid account signs in to Firebase, opens home and
 * finishes login. Four cases leave the user signed out on the login screen with the loading
 * overlay hidden: this device already registered to another e-mail, a cancelled picker, a Google
 * error status, and a token Firebase refuses. Each test starts signed out with a fresh device id.
 */
package com.fenranix.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity
    private val overlay get() = activity.findViewById<View>(R.id.loading_overlay)

    @Before
    fun launch() {
        // Starting signed out with a new device id keeps earlier tests' users and device entries
        // out of this one.
        FirebaseAuth.getInstance().signOut()
        setDeviceId(unique("tv"))
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** Presses the Google button and answers the sign-in screen it opened with [data]. */
    private fun signIn(resultCode: Int, data: Intent?) {
        activity.findViewById<View>(R.id.btn_google_signin).performClick()
        // The overlay shows as soon as the button is pressed, before any result arrives.
        assertEquals(View.VISIBLE, overlay.visibility)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Hands the result to the activity as if the sign-in screen had finished.
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
        idle()
    }

    /**
     * The account is put under the key the Google sign-in library reads from a sign-in result
     * intent.
     */
    private fun account(idToken: String, email: String) = Intent().putExtra("googleSignInAccount",
        GoogleSignInAccount.zaa(null, idToken, email, null, null, null, null, Long.MAX_VALUE / 1000, "id", emptySet()))

    @Test
    fun googleAccountSignsInAndOpensHome() {
        val uid = unique("uid")
        signIn(Activity.RESULT_OK, account(idToken(uid, "$uid@example.com"), "$uid@example.com"))

        // The signed-in uid is the one the token was made for, so Firebase used the credential
        // built from it.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Login finishes, so back does not return to it from home.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceLimitCancelErrorAndRefusedCredentialStayOnLogin() {
        // This device is already registered to another e-mail, so a new account signing in hits
        // the device limit and is signed out again.
        FirebaseFirestore.getInstance().collection("devices_tv").document(deviceId()).set(mapOf("email" to "owner@example.com"))
        val uid = unique("uid")
        signIn(Activity.RESULT_OK, account(idToken(uid, "$uid@example.com"), "$uid@example.com"))
        assertEquals("Device limit reached for this account.", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.GONE, overlay.visibility)

        signIn(Activity.RESULT_CANCELED, null)
        assertEquals(View.GONE, overlay.visibility)

        signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInStatus", Status(CommonStatusCodes.DEVELOPER_ERROR)))
        // The toast carries the numeric status code; DEVELOPER_ERROR is 10.
        assertEquals("Google sign in failed: 10", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, overlay.visibility)

        // A token that is not a JWT makes Firebase refuse the credential.
        signIn(Activity.RESULT_OK, account("not-a-jwt", "x@example.com"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auth Failed: "))
        assertEquals(View.GONE, overlay.visibility)
        // Takes every started activity until none is left; home must not be among them, and login
        // must not be finishing.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertFalse(MainActivity::class.java.name in started.toList())
        assertFalse(activity.isFinishing)
    }
}
