/*
 * Checks the account screen against the signed-in user's Firestore document. It covers the plan,
 * expiry and trial texts shown for an active trial, for premium with and without an expiry, and
 * for a lapsed trial. It also covers the fallback texts when the document cannot be read or nobody
 * is signed in, and where logout leads. Each case writes the document first and then opens a fresh
 * activity, so the texts follow the data written just before.
 */
package com.fenranix.tv

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * One day in milliseconds, used to place trial starts and expiries relative to the current
     * time.
     */
    private val day = 86_400_000L
    /**
     * Formats a date in the default locale, the same way the expected texts spell it, so the
     * comparison holds under any locale the test runs in.
     */
    private fun date(millis: Long) = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(millis))

    /** Opens the account screen and gives its e-mail, plan, expiry and (when shown) trial texts. */
    private fun open(): Pair<AccountActivity, List<String?>> {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // Runs pending work so the texts are read after the screen has filled them in.
        idle()
        // A hidden view yields null instead of its text, which is how the absent trial line is
        // asserted.
        val texts = listOf(R.id.tv_user_email, R.id.tv_user_plan, R.id.tv_expiry_date, R.id.tv_trial_info).map { id ->
            activity.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        }
        return activity to texts
    }

    /**
     * Writes the whole document with set, so fields from an earlier call are replaced rather than
     * kept; for example, the expiry_date written before the call that sets only is_premium is
     * gone, giving "Expires: N/A".
     */
    private fun DocumentReference.with(vararg fields: Pair<String, Any>) = apply {
        set(mapOf<String, Any>("tv_device" to deviceId()) + fields)
    }

    @Test
    fun showsPlanAndDatesFromTheUserDocument() {
        val start = System.currentTimeMillis() - day
        val user = signInNewUser().with("is_premium" to false, "trial_start" to Timestamp(Date(start)))
        val email = FirebaseAuth.getInstance().currentUser!!.email
        assertEquals(listOf(email, "Plan: Trial", "Expires: ${date(start + 3 * day)}", "3 days free trial active"), open().second)

        val expiry = System.currentTimeMillis() + 30 * day
        user.with("is_premium" to true, "expiry_date" to Timestamp(Date(expiry)))
        assertEquals(listOf(email, "Plan: Premium", "Expires: ${date(expiry)}", null), open().second)

        user.with("is_premium" to true)
        assertEquals(listOf(email, "Plan: Premium", "Expires: N/A", null), open().second)

        // A start six days ago puts the end of a three-day trial three days in the past, so the
        // plan reads Expired.
        user.with("is_premium" to false, "trial_start" to Timestamp(Date(start - 5 * day)))
        assertEquals("Plan: Expired", open().second[1])
    }

    @Test
    fun errorTextsWhenTheDocumentCannotBeReadAndNoUser() {
        signInNewUser()
        // With the network off the document read fails, so plan and expiry show error texts and
        // there is no trial line; drop(1) skips the e-mail, which comes from auth, and finally
        // turns the network back on for later tests.
        FirebaseFirestore.getInstance().disableNetwork()
        try {
            assertEquals(listOf("Plan: Error loading", "Expires: Error loading", null), open().second.drop(1))
        } finally {
            FirebaseFirestore.getInstance().enableNetwork()
        }

        // After sign-out there is no user, so the e-mail field reports that instead of an address.
        FirebaseAuth.getInstance().signOut()
        assertEquals("Not signed in", open().second[0])
    }

    @Test
    fun logoutSignsOutToLoginInAClearedTask() {
        signInNewUser()
        val activity = open().first
        activity.findViewById<View>(R.id.btn_logout).performClick()

        assertNull(FirebaseAuth.getInstance().currentUser)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // NEW_TASK with CLEAR_TASK makes login the only screen left, so back cannot return to the
        // account screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }
}
