/*
 * Checks a Firestore config document keyed by the app's package name for a newer version code,
 * then runs the update flow: a prompt with install, snooze or later, a system DownloadManager
 * download into the public Downloads folder, a SHA-256 check of the file, and an install intent.
 * The singleton keeps mutable state shared across calls (the current download id, the in-progress
 * flag and two dialog references), so it tracks one download and one update prompt at a time.
 * Callers run checkUpdate first and pass its onUpdateFound values into showUpdateDialog. Its
 * Update button either installs an existing verified file or starts a download, whose completion
 * broadcast leads to verification and installApk.
 */
package com.fenranix.tv

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import java.io.File
import java.util.Calendar

object UpdateManager {

    private const val TAG = "UpdateManager"
    /**
     * Lazy, so the Firestore instance is only created when a check or a snooze first runs.
     */
    private val db by lazy { FirebaseFirestore.getInstance() }
    /**
     * -1 means nothing is enqueued. The completion receiver compares each broadcast against this
     * field, so a newer enqueue replaces the id that any older receiver would match.
     */
    private var downloadId: Long = -1L
    private var progressDialog: AlertDialog? = null
    /**
     * Set in startDownload before enqueueing and cleared by the completion receiver for the
     * matching id. While it is true, further startDownload calls return at once.
     */
    private var isDownloading = false // GUARD: prevent multiple downloads

    fun isUpdateInProgress(): Boolean = isDownloading

    private var currentDialog: AlertDialog? = null

    /**
     * Closes both the update prompt and the progress dialog and drops both references.
     * showUpdateDialog calls this first so an older prompt does not stay on screen under the new
     * one.
     */
    fun dismissDialog() {
        currentDialog?.dismiss()
        currentDialog = null
        dismissProgressDialog()
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Reads config/<packageName> and compares latest_version_code with the installed version code.
     * A missing document, an equal or lower version and a failed read all end in onUpToDate, so a
     * failure is reported the same way as being current. onUpdateFound receives version, URL,
     * mandatory flag, notes and hash in that order, with missing strings as empty and a missing
     * flag as false.
     */
    fun checkUpdate(context: Context, onUpdateFound: (Long, String, Boolean, String, String) -> Unit, onUpToDate: () -> Unit) {
        val packageName = context.packageName
        Log.d(TAG, "Manual check for package: $packageName")
        
        db.collection("config").document(packageName).get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {
                    val latestVersion = document.getLong("latest_version_code") ?: 0L
                    val currentVersion = getCurrentVersionCode(context)

                    Log.d(TAG, "Latest: $latestVersion, Current: $currentVersion")

                    // Strictly greater: latest 12 against current 11 reports an update, and 11
                    // against 11 calls onUpToDate. A missing field reads as 0 and so never counts
                    // as newer.
                    if (latestVersion > currentVersion) {
                        val updateUrl = document.getString("update_url") ?: ""
                        val isMandatory = document.getBoolean("is_mandatory") ?: false
                        val releaseNotes = document.getString("release_notes") ?: ""
                        val sha256 = document.getString("sha256") ?: ""
                        onUpdateFound(latestVersion, updateUrl, isMandatory, releaseNotes, sha256)
                    } else {
                        onUpToDate()
                    }
                } else {
                    onUpToDate()
                }
            }
            .addOnFailureListener {
                onUpToDate()
            }
    }

    /**
     * On API 28+ uses longVersionCode, which also carries versionCodeMajor in its upper 32 bits.
     * Older releases widen the int versionCode. Any lookup failure returns 0, and then every
     * positive latest_version_code counts as newer.
     */
    private fun getCurrentVersionCode(context: Context): Long {
        return try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode
            else pInfo.versionCode.toLong()
        } catch (e: Exception) { 0L }
    }

    /**
     * The file name comes from latestVersion, so version 12 maps to fenranix_update_v12.apk in
     * Downloads, the same name startDownload writes. onUpdateStarted runs once Update Now has
     * begun an install or a download, not when it finishes.
     */
    fun showUpdateDialog(
        context: Context, 
        userId: String?, 
        url: String, 
        isMandatory: Boolean, 
        notes: String, 
        latestVersion: Long,
        sha256: String = "",
        onUpdateStarted: (() -> Unit)? = null
    ) {
        // Clears any earlier prompt and progress dialog before the new prompt replaces
        // currentDialog.
        dismissDialog()
        
        val builder = AlertDialog.Builder(context, R.style.Theme_FENRANIX_Dialog)
            .setTitle("New Update Available")
            .setMessage(if (notes.isNotEmpty()) "What's new:\n$notes" else "A new version (V$latestVersion) is available. please update to continue using the app.")
            .setPositiveButton("Update Now") { _, _ ->
                val fileName = "fenranix_update_v$latestVersion.apk"
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                
                if (file.exists()) {
                    Log.d(TAG, "File already exists in Downloads. Checking integrity...")
                    var isValid = true
                    // An existing file is reused only when a hash was supplied and it matches.
                    // With an empty sha256 the file is always deleted and downloaded again.
                    if (sha256.isEmpty() || !verifyFileSHA256(file, sha256)) {
                        Log.w(TAG, "Existing file could not be verified. Re-downloading...")
                        isValid = false
                        file.delete()
                    }
                    
                    if (isValid) {
                        Log.d(TAG, "Existing file valid. Installing immediately.")
                        // -1 tells installApk there is no DownloadManager id, so URI resolution
                        // starts at FileProvider.
                        installApk(context, -1, file)
                    } else {
                        // Proceed to download
                        startDownload(context, userId, url, latestVersion, sha256)
                    }
                } else {
                    startDownload(context, userId, url, latestVersion, sha256)
                }
                onUpdateStarted?.invoke()
            }

        // When not mandatory, Snooze records a date only if userId is non-null, and Later just
        // closes. When mandatory, there are no dismiss buttons and back or outside touches do not
        // close the prompt.
        if (!isMandatory) {
            builder.setNegativeButton("Snooze (3 days)") { _, _ ->
                userId?.let { showSnoozeDialog(it) }
            }
            builder.setNeutralButton("Later", null)
        } else {
            builder.setCancelable(false)
        }

        currentDialog = builder.create()
        currentDialog?.show()
    }

    /**
     * Shows no dialog. It merges update_snooze_until = now + 3 days into users/<userId>, keeping
     * the document's other fields, and only success is logged.
     */
    private fun showSnoozeDialog(userId: String) {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 3)
        val snoozeUntil = calendar.time

        db.collection("users").document(userId)
            .set(mapOf("update_snooze_until" to Timestamp(snoozeUntil)), SetOptions.merge())
            .addOnSuccessListener { Log.d(TAG, "Snoozed until $snoozeUntil") }
    }

    /**
     * The receiver reads the expected hash from app_settings rather than from this parameter, so
     * the version and hash are saved before the enqueue.
     */
    private fun startDownload(context: Context, userId: String?, url: String, latestVersion: Long, sha256: String = "") {
        if (isDownloading) {
            return
        }
        isDownloading = true

        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().apply {
            putLong("pending_update_version", latestVersion)
            putString("pending_update_sha", sha256)
            apply()
        }
        
        val downloadUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"

        val fileName = "fenranix_update_v$latestVersion.apk"
        val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
            setTitle("FENRANIX Update")
            setDescription("Downloading new version...")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }
        

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the id at once. The field is set before the receiver exists, so the
        // receiver's first comparison sees this download's id.
        downloadId = downloadManager.enqueue(request)
        
        // Stays up until the completion receiver dismisses it or dismissDialog runs.
        showProgressDialog(context)


        // One receiver per download. It ignores broadcasts for other ids. For its own id it clears
        // the guard, reads the status row, then unregisters itself. On success it checks the file
        // against the saved hash, and an empty saved hash goes straight to install. A mismatch
        // deletes the file and shows a toast.
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctxt: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    isDownloading = false // RESET GUARD
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    // With no row for the id, neither branch runs, but the cursor is still closed
                    // and the receiver unregistered.
                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // A missing status column gives -1, which falls into the failure branch.
                        val status = if (statusIndex != -1) cursor.getInt(statusIndex) else -1
                        
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            dismissProgressDialog()
                            val downloadedFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                            if (downloadedFile.exists()) {
                                // SECURITY: Integrity Verification
                                val savedSha = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("pending_update_sha", "") ?: ""
                                // The hash is only compared when one was saved. A mismatch removes
                                // the file, so the next Update tap downloads it again.
                                if (savedSha.isNotEmpty() && !verifyFileSHA256(downloadedFile, savedSha)) {
                                    Log.e(TAG, "Update verification failed! SHA-256 mismatch.")
                                    downloadedFile.delete()
                                    Toast.makeText(context, "Update verification failed. Try again.", Toast.LENGTH_LONG).show()
                                } else {
                                    installApk(ctxt, id, downloadedFile)
                                }
                            }
                        } else {
                            isDownloading = false
                            dismissProgressDialog()
                            val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            // reason is DownloadManager's COLUMN_REASON code, or -1 when the
                            // column is absent, and is shown as-is in the toast.
                            val reason = if (reasonIndex != -1) cursor.getInt(reasonIndex) else -1
                            Log.e(TAG, "Download failed. Status: $status, Reason: $reason")
                            Toast.makeText(ctxt, "Download failed (Error $reason)", Toast.LENGTH_LONG).show()
                        }
                    }
                    cursor.close()
                    // unregisterReceiver throws if the receiver is no longer registered, so the
                    // call is wrapped. It uses the same context the receiver was registered on.
                    try { context.unregisterReceiver(this) } catch (e: Exception) {}
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Registered after enqueue and kept until its matching broadcast arrives. ContextCompat
        // needs an explicit exported flag for runtime receivers.
        ContextCompat.registerReceiver(context, onComplete, filter, ContextCompat.RECEIVER_EXPORTED)
    }


    /**
     * Checks existence and a minimum size, then picks a URI in order: the DownloadManager id,
     * FileProvider, then a plain file URI. After that it checks install permission on API 26+ and
     * launches ACTION_VIEW, falling back to ACTION_INSTALL_PACKAGE and finally to a dialog that
     * shows the path.
     */
    private fun installApk(context: Context, downloadId: Long, file: File) {
        if (!file.exists()) {
            Log.e(TAG, "Installation failed: File not found at ${file.absolutePath}")
            showManualInstallDialog(context, file.absolutePath)
            return
        }
        
        // 5 * 1024 * 1024 = 5,242,880 bytes. Any shorter file, whatever its content, is deleted
        // and reported as corrupted.
        if (file.length() < 5 * 1024 * 1024) { // File is less than 5MB
            Log.e(TAG, "Installation failed: File too small (${file.length()} bytes)")
            Toast.makeText(context, "Downloaded update is corrupted. Please try again.", Toast.LENGTH_LONG).show()
            file.delete()
            return
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        
        // 1. Grant read permissions via shell
        try {
            // exec only starts the chmod process and its exit status is not awaited, so the
            // success log means the process was launched.
            Runtime.getRuntime().exec(arrayOf("chmod", "644", file.absolutePath))
            Log.d(TAG, "Shell chmod 644 successful on ${file.name}")
        } catch (e: Exception) {
            Log.w(TAG, "Shell chmod failed: ${e.message}")
        }

        var uri: Uri? = null

        // 2. Try getUriForDownloadedFile first
        if (downloadId != -1L) {
            try {
                // Returns a content URI for a completed download id, or null. Exceptions are
                // swallowed so the next method is tried.
                uri = downloadManager.getUriForDownloadedFile(downloadId)
            } catch (e: Exception) {
            }
        }
        
        // 3. Try FileProvider
        if (uri == null) {
            try {
                // The authority must match a provider registered as <package>.fileprovider whose
                // paths cover Downloads. Otherwise getUriForFile throws and the code falls
                // through.
                uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            } catch (e: Exception) {
            }
        }
        
        // 4. Try Direct File URI
        if (uri == null) {
            try {
                StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                uri = Uri.fromFile(file)
            } catch (e: Exception) {
            }
        }

        if (uri == null) {
            Log.e(TAG, "All URI generation methods failed")
            showManualInstallDialog(context, file.absolutePath)
            return
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }

        try {
            // Without the install-unknown-apps permission on API 26+, the code shows the settings
            // prompt and returns. Nothing retries afterwards, so the user taps Update again once
            // it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                showInstallPermissionDialog(context)
                return
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            // Reached by any exception from the permission check or startActivity, for example
            // when no activity handles ACTION_VIEW for this type.
            Log.e(TAG, "Installation failed, trying legacy method", e)
            try {
                // Legacy fallback
                val legacyIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(legacyIntent)
            } catch (ex: Exception) {
                Log.e(TAG, "All installation methods failed", ex)
                showManualInstallDialog(context, file.absolutePath)
            }
        }
    }

    /**
     * Only informs the user; OK just closes it.
     */
    private fun showManualInstallDialog(context: Context, path: String) {
        AlertDialog.Builder(context, R.style.Theme_FENRANIX_Dialog)
            .setTitle("Installation Required")
            .setMessage("The update has been downloaded to: $path\n\nPlease open your file manager and install it manually.")
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showInstallPermissionDialog(context: Context) {
        // Repeats the API check, so on older releases this call shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlertDialog.Builder(context, R.style.Theme_FENRANIX_Dialog)
                .setTitle("Permission Needed")
                .setMessage("To install the update, FENRANIX needs permission to install apps from this source.")
                .setPositiveButton("Settings") { _, _ ->
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        // A package: URI opens this app's own entry in the unknown-sources
                        // settings.
                        data = Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun showProgressDialog(context: Context) {
        // Inflated with a null parent. Since the dialog is not cancelable, only
        // dismissProgressDialog or dismissDialog close it.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null)
        view.findViewById<TextView>(R.id.statusText).text = "Downloading update..."
        
        progressDialog = AlertDialog.Builder(context, R.style.Theme_FENRANIX_Dialog)
            .setView(view)
            .setCancelable(false)
            .create()
        progressDialog?.show()
    }

    /**
     * Verifies the SHA-256 checksum of a file.
     * @param file The file to verify.
     * @param expectedSha The expected SHA-256 string (case-insensitive).
     */
    private fun verifyFileSHA256(file: File, expectedSha: String): Boolean {
        val actualSha = calculateFileSHA256(file)
        Log.d(TAG, "Verifying APK: Expected=$expectedSha, Actual=$actualSha")
        // Case-insensitive, so an uppercase expected hash matches the lowercase output. A failed
        // calculation returns an empty string, and both callers pass only non-empty expected
        // values, so a failure never verifies.
        return actualSha.equals(expectedSha, ignoreCase = true)
    }

    /**
     * Calculates SHA-256 for a file using streaming.
     */
    private fun calculateFileSHA256(file: File): String {
        return try {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            // Reads in 8 KB chunks, so memory use stays the same whatever the APK size.
            file.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, including negative
            // bytes, giving a 64-character string.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "SHA-256 calculation failed", e)
            ""
        }
    }
}
