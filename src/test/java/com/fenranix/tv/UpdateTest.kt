/*
 * Tests the update flow that the home screen and UpdateManager drive from this package's config
 * document in Firestore. It covers the settings dialog, the reminder, snooze, and installing a
 * downloaded APK. Each test opens the home screen for a premium user at recorded version 1.
 * publish writes the config and idles, so the home screen's watch shows or hides the dialog.
 * Dialogs, toasts and DownloadManager requests are read through Robolectric shadows. After each
 * test the config is deleted, any dialog is dismissed and the homes are closed, so no reminder
 * reaches the next test.
 */
package com.fenranix.tv

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.security.MessageDigest
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val config = FirebaseFirestore.getInstance().collection("config").document("com.fenranix.tv")
    private lateinit var user: DocumentReference
    private lateinit var home: MainActivity
    private val day = 86_400_000L
    /**
     * This is the version 2 file name in public Downloads, which the tests write and check
     * directly.
     */
    private val apk get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fenranix_update_v2.apk")

    @Before
    fun openHome() {
        // As on a device, the public Downloads folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(apk.parentFile!!.parentFile!!.toPath())
        server()
        user = signInNewUser()
        user.set(mapOf("tv_device" to deviceId(), "is_premium" to true, "tv_version_code" to 1L))
        home = startHome().setup().get()
        idle()
    }

    @After
    fun removeConfig() {
        config.delete()
        UpdateManager.dismissDialog()
        closeHomes()
    }

    /**
     * The defaults describe an optional version 2 with notes and no checksum. Each case overrides
     * only what it tests.
     */
    private fun publish(mandatory: Boolean = false, notes: String = "Bug fixes", sha: String = "", url: String = "example.com/v2.apk", version: Long = 2L) {
        config.set(mapOf("latest_version_code" to version, "update_url" to url, "is_mandatory" to mandatory, "release_notes" to notes, "sha256" to sha))
        idle()
    }

    /**
     * The latest dialog of any kind, or null when none has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idling after the click runs the button's follow-up work before the next assertion.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
    /**
     * The file's SHA-256 as lowercase hex, the form written to the config's sha256 field.
     */
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    /**
     * Creates Downloads if needed and fills the file with a repeating byte pattern of the given
     * size.
     */
    private fun writeApk(size: Int) = apk.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    @Test
    fun settingsShowsTheVersionAndChecksForAnUpdate() {
        home.findViewById<View>(R.id.btn_sidebar_settings).performClick()
        // The installed version is shown as name and code.
        assertEquals("Version: 1.0 (1)", dialog()!!.message())
        dialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        // With no config published, the check reports the app is already up to date.
        assertEquals("App already updated", ShadowToast.getTextOfLatestToast())

        // A snooze one day ahead keeps the reminder away, but a check from settings still shows
        // the offer.
        user.set(mapOf("update_snooze_until" to Timestamp(Date(System.currentTimeMillis() + day))), com.google.firebase.firestore.SetOptions.merge())
        publish()
        assertTrue(dialog()!!.message().startsWith("Version"))
        home.findViewById<View>(R.id.btn_sidebar_settings).performClick()
        dialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        // The offer's message is the release notes under a "What's new:" heading.
        assertEquals("What's new:\nBug fixes", dialog()!!.message())
    }

    @Test
    fun reminderFollowsConfigSnoozeAndRecordedVersion() {
        val merge = com.google.firebase.firestore.SetOptions.merge()
        user.set(mapOf("update_snooze_until" to Timestamp(Date(System.currentTimeMillis() + day))), merge)
        publish()
        // An optional update that is snoozed shows no dialog.
        assertNull(dialog())
        publish(mandatory = true)
        // A mandatory update shows even while snoozed.
        assertEquals("New Update Available", dialog()!!.title())

        user.set(mapOf("tv_version_code" to 2L), merge)
        // The recorded version now reaches 2. Advancing the looper clock ten minutes runs any
        // scheduled work, after which the dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertFalse(dialog()!!.isShowing)
        publish(mandatory = true, notes = "", version = 3L)
        // Version 3 is above the recorded 2, so the reminder returns and names V3.
        assertTrue(dialog()!!.message().contains("(V3)"))

        // The recorded version goes back to 1, with a snooze that ended at epoch 0.
        user.set(mapOf("tv_version_code" to 1L, "update_snooze_until" to Timestamp(Date(0))), merge)
        publish(url = "example.com/v2b.apk", notes = "")
        // With empty notes, the message falls back to a fixed text naming the version.
        assertEquals("A new version (V2) is available. please update to continue using the app.", dialog()!!.message())
        // Lowering latest_version_code to the recorded version closes the open dialog.
        config.set(mapOf("latest_version_code" to 1L))
        idle()
        assertFalse(dialog()!!.isShowing)
    }

    @Test
    fun mandatoryDialogHasNoSnoozeAndSnoozeWritesThreeDays() {
        // A mandatory offer hides both the snooze and neutral buttons and cannot be cancelled.
        publish(mandatory = true)
        assertEquals(View.GONE, dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, dialog()!!.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        assertFalse(shadowOf(dialog()).isCancelable)

        publish(mandatory = false)
        // The neutral button closes an optional offer.
        dialog()!!.press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(dialog()!!.isShowing)
        // The offer is reopened directly for the same optional version 2.
        UpdateManager.showUpdateDialog(home, user.id, "example.com/v2.apk", false, "", 2L)
        dialog()!!.press(DialogInterface.BUTTON_NEGATIVE)
        val until = user.get().result.getTimestamp("update_snooze_until")!!.toDate().time
        // Snooze writes update_snooze_until three days ahead, within a minute: now + 259,200,000
        // ms.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 3 * day) < 60_000)
    }

    @Test
    fun aVerifiedFileInDownloadsIsInstalledOrAsksForPermission() {
        // A file of 5 MiB plus one byte sits in Downloads, and its hash is published.
        val file = writeApk(5 * 1024 * 1024 + 1)
        publish(sha = sha256(file))
        shadowOf(home.packageManager).setCanRequestPackageInstalls(true)
        // With install permission, accepting starts ACTION_VIEW on a content URI from the app's
        // FileProvider, with the package-archive MIME type.
        dialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.fenranix.tv.fileprovider", install.data?.authority)
        assertTrue(install.data.toString().endsWith("/fenranix_update_v2.apk"))
        assertEquals("application/vnd.android.package-archive", install.type)

        // Without permission to request installs, the same offer shows the Permission Needed
        // dialog instead.
        shadowOf(home.packageManager).setCanRequestPackageInstalls(false)
        UpdateManager.showUpdateDialog(home, user.id, "example.com/v2.apk", false, "", 2L, sha256(file))
        dialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Permission Needed", dialog()!!.title())
        file.delete()
    }

    @Test
    fun downloadIsVerifiedOnCompletion() {
        val downloads = home.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Each round leaves a 10-byte file and accepts the offer. It checks that the old file is
        // deleted, the progress text shows and the request targets https plus the configured url.
        // A second press must not queue another request, and the pending version and sha must be
        // saved. The round then writes the finished file, sets the request's status and sends the
        // completion broadcast with its id.
        fun download(sha: String, size: Int, status: Int) {
            writeApk(10)
            UpdateManager.showUpdateDialog(home, user.id, "example.com/v2.apk", false, "", 2L, sha)
            val offer = dialog()!!
            offer.press(DialogInterface.BUTTON_POSITIVE)
            assertFalse(apk.exists())
            assertEquals("Downloading update...", dialog()!!.findViewById<TextView>(R.id.statusText)!!.text.toString())
            // The query is walked to its end, and the last id is taken as this round's request.
            val id = downloads.query(DownloadManager.Query()).use { generateSequence { if (it.moveToNext()) it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) else null }.last() }
            val count = shadowOf(downloads).requestCount
            assertEquals("https://example.com/v2.apk", shadowOf(shadowOf(downloads).getRequest(id)).uri.toString())
            offer.press(DialogInterface.BUTTON_POSITIVE)
            assertEquals(count, shadowOf(downloads).requestCount)
            val prefs = home.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            assertEquals(2L, prefs.getLong("pending_update_version", -1))
            assertEquals(sha, prefs.getString("pending_update_sha", null))

            writeApk(size)
            shadowOf(shadowOf(downloads).getRequest(id)).status = status
            home.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
        }

        // A hash that does not match the 6 MiB file fails verification, and the file is deleted.
        download("0".repeat(64), 6 * 1024 * 1024, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("Update verification failed. Try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())

        // With no hash given, a 1 KiB download is rejected as corrupted.
        download("", 1024, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("Downloaded update is corrupted. Please try again.", ShadowToast.getTextOfLatestToast())

        // A failed status gives a toast that names the error.
        download("", 1024, DownloadManager.STATUS_FAILED)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed (Error "))

        shadowOf(home.packageManager).setCanRequestPackageInstalls(true)
        // A matching hash plus install permission make completion start the installer with a
        // content URI.
        download(sha256(writeApk(6 * 1024 * 1024)), 6 * 1024 * 1024, DownloadManager.STATUS_SUCCESSFUL)
        val install = generateSequence { shadowOf(home).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data?.scheme)
        apk.delete()
    }
}
