/*
 * Runs the main TV screen: it loads the browse fragment, hides the system bars and wires a sidebar
 * that slides in whenever any of its buttons holds focus. It first matches the user's Firestore
 * document with the installed version code, then keeps two snapshot listeners. The listener on the
 * user document signs out on a missing document or a blocking status, and stores the recorded
 * version, the snooze time and a loaded flag. The listener on the config document starts a
 * reminder loop that reads those stored fields, so the loop waits until the user document has
 * loaded.
 */
package com.fenranix.tv

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    
    /**
     * Both registrations are removed in onDestroy, so no snapshot callback reaches a destroyed
     * activity.
     */
    private var statusListener: ListenerRegistration? = null
    private var versionListener: ListenerRegistration? = null
    private var updateReminderJob: Job? = null
    /**
     * Stays -1 until the first user snapshot arrives. The version listener, the reminder loop and
     * the settings check all compare latest version codes against this value.
     */
    private var firestoreInstalledVersion = -1L
    /**
     * Epoch millis. The value 0 means no snooze, so a non-mandatory reminder can show at once.
     */
    private var snoozeUntil = 0L
    private var isUserLoaded = false
    /**
     * Set to true only by the callbacks passed to showUpdateDialog and never cleared in this
     * class. Once it is set, the reminder loop stops reopening the dialog.
     */
    private var isUpdateInProgress = false
    /**
     * These three start as null, so the first config snapshot always differs from them and always
     * starts a reminder.
     */
    private var lastUpdateUrl: String? = null
    private var lastIsMandatory: Boolean? = null
    private var lastVersionCode: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("FENRANIX", "=== MainActivity Started ===")
        
        try {
            setContentView(R.layout.activity_main)

            // Sidebar logic
            val sidebar = findViewById<View>(R.id.sidebar)
            
            // Initial state for animation: off-screen to the left
            sidebar?.post {
                // Runs after layout through post, because the measured width is still 0 in
                // onCreate and the sidebar would not move off screen.
                sidebar.translationX = -sidebar.width.toFloat()
                sidebar.alpha = 0f
            }
            
            val btnSearch = findViewById<View>(R.id.btn_sidebar_search)
            val btnHome = findViewById<View>(R.id.btn_sidebar_home)
            val btnAccount = findViewById<View>(R.id.btn_sidebar_account)
            val btnSettings = findViewById<View>(R.id.btn_sidebar_settings)
            val btnLogout = findViewById<View>(R.id.btn_sidebar_logout)
 
            // An entry is null if its id is missing from the layout, which is why every use below
            // goes through a safe call.
            val sidebarItems = listOf(btnSearch, btnHome, btnAccount, btnSettings, btnLogout)
            
            for (item in sidebarItems) {
                item?.setOnClickListener {
                    when (item) {
                        btnSearch -> startActivity(Intent(this, SearchActivity::class.java))
                        // Each Home click replaces the container with a new MainBrowseFragment
                        // instance.
                        btnHome -> supportFragmentManager.beginTransaction().replace(R.id.container, MainBrowseFragment()).commit()
                        btnAccount -> {
                            val intent = Intent(this, AccountActivity::class.java)
                            startActivity(intent)
                        }
                        btnSettings -> showSettingsDialog()
                        btnLogout -> logoutUser()
                    }
                }
                
                item?.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        // Cancels a running hide animation so that it cannot finish after this
                        // show and slide the sidebar back out.
                        sidebar?.animate()?.cancel()
                        sidebar?.animate()
                            ?.translationX(0f)
                            ?.alpha(1f)
                            ?.setDuration(300)
                            ?.start()
                        
                        sidebar?.setBackgroundColor(Color.parseColor("#CC000000"))
                        v.animate().scaleX(1.2f).scaleY(1.2f).alpha(1f).setDuration(200).start()
                    } else {
                        // Focus leaves the old item before the next item gets it. Checking 50 ms
                        // later stops the sidebar from hiding while focus moves between sidebar
                        // buttons.
                        v.postDelayed({
                            val anyFocused = sidebarItems.any { it?.isFocused == true }
                            if (!anyFocused) {
                                sidebar?.animate()?.cancel()
                                sidebar?.animate()
                                    ?.translationX(-sidebar.width.toFloat())
                                    ?.alpha(0f)
                                    ?.setDuration(300)
                                    ?.start()
                                sidebar?.setBackgroundColor(Color.TRANSPARENT)
                            }
                        }, 50)
                        // An unfocused button fades to 0.3 alpha at normal size, while the focused
                        // one is scaled to 1.2 at full alpha.
                        v.animate().scaleX(1.0f).scaleY(1.0f).alpha(0.3f).setDuration(200).start()
                    }
                }
            }
            
            // Hide System Bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and above use the insets controller, and older versions fall back to the
                // deprecated immersive-sticky flags.
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }

            // Only on first creation; after a recreation the fragment manager restores the
            // fragment it already holds.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, MainBrowseFragment())
                    .commit()
            }
            
            // Sync the installed version code with the user document
            checkAndSyncVersion()
            
            // Start monitoring subscription status in real-time
            startMonitoringSubscription()
            // Unlike the user listener, this listener starts even when no one is signed in.
            startMonitoringAppVersion()

        } catch (t: Throwable) {
            // Throwable is caught, so a startup failure is only logged and the activity stays open
            // with whatever was already set up.
            Log.e("FENRANIX", "!!! CRITICAL STARTUP ERROR !!!", t)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        statusListener?.remove()
        versionListener?.remove()
    }

    private fun startMonitoringSubscription() {
        // With no signed-in user no listener is attached and isUserLoaded stays false, so the
        // reminder loop keeps polling every two seconds.
        val user = auth.currentUser ?: return
        
        // Real-time user document listener
        statusListener = db.collection("users").document(user.uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Errors are ignored and the last stored state is kept.
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    // A deleted user document forces a sign-out.
                    if (!snapshot.exists()) {
                        logoutUser()
                        return@addSnapshotListener
                    }
                    val status = SubscriptionManager.getStatusFromSnapshot(snapshot, this)
                    
                    // Whenever the document changes (even on other devices), sync this device if needed
                    syncInstalledVersion(snapshot)
                    
                    // This is read from the same snapshot that syncInstalledVersion may be writing
                    // to. A local write raises a new snapshot, which then updates this value.
                    firestoreInstalledVersion = snapshot.getLong("tv_version_code") ?: -1L
                    isUserLoaded = true
                    
                    // A missing field gives 0, which means no snooze.
                    val snooze = snapshot.getTimestamp("update_snooze_until")?.toDate()
                    snoozeUntil = snooze?.time ?: 0L
                    
                    if (status == SubscriptionManager.SubscriptionStatus.EXPIRED || 
                        status == SubscriptionManager.SubscriptionStatus.DEVICE_LIMIT_REACHED) {
                        logoutUser()
                    }
                } else {
                    // A null snapshot that comes without an error is also treated as a reason to
                    // sign out.
                    logoutUser()
                }
            }
    }

    private fun logoutUser() {
        auth.signOut()
        val intent = Intent(this, LoginActivity::class.java).apply {
            // Clearing the task keeps Back from returning to this screen after sign-out.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun checkAndSyncVersion() {
        val user = auth.currentUser ?: return
        // A one-time read with no failure listener, so a failed read only skips the sync.
        db.collection("users").document(user.uid).get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    syncInstalledVersion(doc)
                }
            }
    }

    /**
     * A pending version stored in prefs wins and is written even if it is lower. The pref is
     * removed only after the write succeeds, so a failed write is tried again on the next sync.
     * Otherwise the installed code is written only when it is greater: installed 12 with document
     * 10 writes 12, while a document at 15 is left as it is.
     */
    private fun syncInstalledVersion(doc: DocumentSnapshot) {
        try {
            val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
            val pendingVersion = prefs.getLong("pending_update_version", -1L)
            val firestoreVersion = doc.getLong("tv_version_code") ?: -1L
            
            if (pendingVersion != -1L) {
                db.collection("users").document(doc.id)
                    .set(mapOf("tv_version_code" to pendingVersion), SetOptions.merge())
                    .addOnSuccessListener { prefs.edit().remove("pending_update_version").apply() }
            } else {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                // From API 28 longVersionCode is used. Older versions widen the int versionCode.
                val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
                if (installedCode > firestoreVersion) {
                    db.collection("users").document(doc.id)
                        .set(mapOf("tv_version_code" to installedCode), SetOptions.merge())
                }
            }
        } catch (e: Exception) {
            Log.e("FENRANIX_UPDATE", "Sync failed", e)
        }
    }

    private fun showSettingsDialog() {
        // If the package lookup throws, the dialog shows the placeholder text instead.
        val version = try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode
            "Version: ${pInfo.versionName} ($code)"
        } catch (e: Exception) { "Version: Loading..." }

        AlertDialog.Builder(this, R.style.Theme_FENRANIX_Dialog)
            .setTitle("Settings")
            .setMessage(version)
            .setPositiveButton("Check for Update") { _, _ ->
                UpdateManager.checkUpdate(this, { latest, url, mandatory, notes, sha256 ->
                    if (latest > firestoreInstalledVersion) {
                        UpdateManager.showUpdateDialog(this, auth.currentUser?.uid, url, mandatory, notes, latest, sha256) {
                            isUpdateInProgress = true
                        }
                    } else {
                        Toast.makeText(this, "App already updated", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Toast.makeText(this, "App already updated", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Close", null).show()
    }

    private fun startMonitoringAppVersion() {
        // The config document's id is the app's package name.
        versionListener = db.collection("config").document(packageName)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener
                
                // Missing fields fall back to 0, "" or false. A latest code of 0 never exceeds the
                // installed code, so no reminder starts.
                val latestVersionCode = snapshot.getLong("latest_version_code") ?: 0L
                val latestUrl = snapshot.getString("update_url") ?: ""
                val isMandatory = snapshot.getBoolean("is_mandatory") ?: false
                val releaseNotes = snapshot.getString("release_notes") ?: ""
                val sha256 = snapshot.getString("sha256") ?: ""

                Log.d("FENRANIX_UPDATE", "Update config changed: Latest=$latestVersionCode, URL=$latestUrl, Mandatory=$isMandatory")

                // If the lookup fails, currentCode is 0 and any positive latest code counts as
                // newer.
                val currentCode = try {
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
                } catch (e: Exception) { 0L }

                if (latestVersionCode > currentCode) {
                    // The user document already records this version as installed
                    if (isUserLoaded && firestoreInstalledVersion >= latestVersionCode) {
                        UpdateManager.dismissDialog()
                        return@addSnapshotListener
                    }

                    // Only trigger/restart if URL, isMandatory or the version changed, OR if it's the first time
                    if (latestUrl != lastUpdateUrl || isMandatory != lastIsMandatory || latestVersionCode != lastVersionCode) {
                        lastUpdateUrl = latestUrl
                        lastIsMandatory = isMandatory
                        lastVersionCode = latestVersionCode
                        startUpdateReminder(latestUrl, isMandatory, releaseNotes, latestVersionCode, sha256)
                    }
                } else {
                    // Update resolved
                    updateReminderJob?.cancel()
                    UpdateManager.dismissDialog()
                }
            }
    }

    private fun startUpdateReminder(url: String, isMandatory: Boolean, releaseNotes: String, latestVersionCode: Long, sha256: String) {
        // Cancels the previous loop, so only one reminder runs at a time.
        updateReminderJob?.cancel()
        updateReminderJob = lifecycleScope.launch {
            while (isActive) {
                // Polls every two seconds until the user snapshot has filled isUserLoaded and the
                // version fields.
                if (!isUserLoaded) {
                    delay(2000)
                    continue
                }
                
                // If already updated, stop everything immediately
                if (firestoreInstalledVersion >= latestVersionCode) {
                    UpdateManager.dismissDialog()
                    break
                }

                // A mandatory update ignores the snooze. A non-mandatory one shows only after
                // snoozeUntil has passed.
                if (!isUpdateInProgress && (isMandatory || System.currentTimeMillis() > snoozeUntil)) {
                    UpdateManager.showUpdateDialog(this@MainActivity, auth.currentUser?.uid, url, isMandatory, releaseNotes, latestVersionCode, sha256) {
                        isUpdateInProgress = true
                    }
                }
                
                // Waits ten minutes (600,000 ms) between reminders. The lifecycleScope job ends
                // with the activity or when this loop is cancelled.
                delay(10 * 60 * 1000)
            }
        }
    }
}
