/*
 * Each test starts with a premium user bound to this TV's device id at recorded version 1. It then
 * changes the user's Firestore document and idles the main looper so the open screen's watch on
 * that document reacts. assertLoggedOut is the shared check: auth is cleared, the last started
 * activity is LoginActivity with both NEW_TASK and CLEAR_TASK set, and the screen is finishing.
 */
package com.fenranix.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Staying signed in only while allowed, and the version record, on the home and player screens. */
@RunWith(RobolectricTestRunner::class)
class SignedInSessionTest {
    /**
     * Reassigned when the expiry test signs in a second user.
     */
    private lateinit var user: DocumentReference

    @Before
    fun signIn() {
        server()
        user = signInNewUser()
        // A matching tv_device and premium keep the session allowed. Version 1 already equals what
        // the home screen records, so that write changes nothing.
        user.set(mapOf("tv_device" to deviceId(), "is_premium" to true, "tv_version_code" to 1L))
    }

    @After
    fun close() = closeHomes()

    /**
     * Idling once lets the home screen's startup work, including its document watch, run before
     * the test changes anything.
     */
    private fun home() = startHome().setup().get().also { idle() }

    private fun assertLoggedOut(activity: Activity) {
        assertNull(FirebaseAuth.getInstance().currentUser)
        // All started activities are drained and the last is kept, since the screen may start
        // others before the login screen.
        val next = generateSequence { shadowOf(activity).nextStartedActivity }.last()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Masking with the two task flags ignores any other flags on the intent, but requires both
        // of them.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun homeLogsOutWhenTheDocumentIsDeleted() {
        val activity = home()
        assertFalse(activity.isFinishing)
        user.delete()
        idle()
        assertLoggedOut(activity)
    }

    @Test
    fun homeLogsOutWhenExpiredOrBoundToAnotherTv() {
        val expired = home()
        // is_premium false with trial_start at epoch 0 is long past the trial window, so the
        // status turns expired.
        user.set(mapOf("tv_device" to deviceId(), "is_premium" to false, "trial_start" to Timestamp(Date(0))))
        idle()
        assertLoggedOut(expired)

        // A new user on a new device id gives the second case a fresh session.
        user = signInNewUser()
        user.set(mapOf("tv_device" to deviceId(), "is_premium" to true))
        val moved = home()
        user.set(mapOf("tv_device" to "another-tv", "is_premium" to true))
        idle()
        assertLoggedOut(moved)
    }

    @Test
    fun aClosedHomeNoLongerWatchesTheDocument() {
        // The home screen is fully destroyed before the delete. The user staying signed in shows
        // its watch was gone by then.
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }.pause().stop().destroy().get()
        user.delete()
        idle()
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(closed).nextStartedActivity)
    }

    @Test
    fun sidebarLogoutSignsOut() {
        val activity = home()
        activity.findViewById<View>(R.id.btn_sidebar_logout).performClick()
        assertLoggedOut(activity)
    }

    @Test
    fun playerLogsOutWhenTheDocumentIsDeleted() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent().putExtra("TMDB_ID", "101").putExtra("IMDB_ID", "tt0000101")).setup().get()
        idle()
        user.delete()
        idle()
        assertLoggedOut(player)
    }

    @Test
    fun homeRecordsTheInstalledOrPendingVersion() {
        user.set(mapOf("tv_device" to deviceId(), "is_premium" to true, "tv_version_code" to 0L))
        home()
        // Version 0 in the document is raised to 1, the installed version code that the settings
        // dialog in UpdateTest shows.
        assertEquals(1L, user.get().result.getLong("tv_version_code"))

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // commit writes synchronously, so the value is stored before the next home screen starts.
        prefs.edit().putLong("pending_update_version", 7L).commit()
        home()
        assertEquals(7L, user.get().result.getLong("tv_version_code"))
        // A pending version is recorded, 7 here, and then the key is removed.
        assertFalse(prefs.contains("pending_update_version"))
    }
}
