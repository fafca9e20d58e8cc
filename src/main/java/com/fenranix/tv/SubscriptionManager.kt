/*
 * Decides a TV user's access level from their Firestore user document and enforces one TV per
 * account in two places: the user's tv_device field, and a devices_tv collection keyed by device
 * id that holds the owner's email. checkSubscriptionStatus reads the signed-in user's document
 * from the server and migrates or registers the device. On first sign-in it creates a trial
 * profile. It then passes a fresh snapshot to getStatusFromSnapshot, which turns the premium,
 * expiry and trial fields into a status. Both methods read ANDROID_ID themselves, so they compare
 * against the same device id.
 */
package com.fenranix.tv

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

object SubscriptionManager {

    private const val TAG = "FENRANIX_SUB"

    /**
     * Created lazily so the settings are applied on first use, with a memory-only cache and no
     * on-disk persistence. If Firestore was already in use, setting them throws; the error is only
     * logged and the existing instance is still returned.
     */
    private val db by lazy {
        FirebaseFirestore.getInstance().apply {
            try {
                val settings = com.google.firebase.firestore.FirebaseFirestoreSettings.Builder()
                    .setLocalCacheSettings(com.google.firebase.firestore.MemoryCacheSettings.newBuilder().build())
                    .build()
                firestoreSettings = settings
            } catch (e: Exception) {
                Log.w(TAG, "Firestore settings already configured: ${e.message}")
            }
        }
    }
    private val auth by lazy { FirebaseAuth.getInstance() }

    enum class SubscriptionStatus {
        TRIAL,
        PREMIUM,
        EXPIRED,
        DEVICE_LIMIT_REACHED
    }

    /**
     * Checks run in a fixed order. A missing document gives TRIAL, a tv_device bound to another id
     * gives DEVICE_LIMIT_REACHED even for premium users, and only then are the premium and trial
     * fields read.
     */
    fun getStatusFromSnapshot(snapshot: DocumentSnapshot, context: Context): SubscriptionStatus {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val now = System.currentTimeMillis()

        if (!snapshot.exists()) return SubscriptionStatus.TRIAL

        val tvDev = snapshot.getString("tv_device") ?: ""
        if (tvDev.isNotEmpty() && tvDev != deviceId) {
            return SubscriptionStatus.DEVICE_LIMIT_REACHED
        }

        val isPremium = snapshot.getBoolean("is_premium") ?: false
        // Missing timestamps become 0. For premium users an expiry of 0 means no expiry, so the
        // status is PREMIUM.
        val expiryTs = snapshot.getTimestamp("expiry_date")?.toDate()?.time ?: 0L
        val trialStartTs = snapshot.getTimestamp("trial_start")?.toDate()?.time ?: 0L

        return if (isPremium) {
            if (expiryTs == 0L || now <= expiryTs) SubscriptionStatus.PREMIUM
            else SubscriptionStatus.EXPIRED
        } else {
            // 72 hours is 259,200,000 ms. A trial_start 10 hours ago gives 36,000,000, which is
            // below the limit, so the result is TRIAL. A missing trial_start makes the difference
            // equal to now, so the result is EXPIRED.
            val trialDurationMs = 72L * 60 * 60 * 1000
            if ((now - trialStartTs) < trialDurationMs) SubscriptionStatus.TRIAL
            else SubscriptionStatus.EXPIRED
        }
    }

    suspend fun checkSubscriptionStatus(context: Context): SubscriptionStatus {
        // The whole check is bounded to 20 seconds. On timeout the block yields null, which the
        // trailing elvis turns into EXPIRED. With no signed-in user it also returns EXPIRED.
        return withTimeoutOrNull(20000L) {
            val user = auth.currentUser ?: run {
                Log.e(TAG, "No user logged in")
                return@withTimeoutOrNull SubscriptionStatus.EXPIRED
            }

            // Lowercased and trimmed so it matches the normalized emails compared in devices_tv.
            // An empty email skips the registry checks entirely.
            val email = user.email?.lowercase()?.trim() ?: ""
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
            val now = System.currentTimeMillis()
            
            Log.d(TAG, "=== TV Device Check Started ===")
            Log.d(TAG, "Email: $email, DeviceID: $deviceId")

            try {
                val userDocRef = db.collection("users").document(user.uid)
                
                // We fetch from server to ensure we have the latest device lock state
                var doc = userDocRef.get(com.google.firebase.firestore.Source.SERVER).await()
                
                if (doc.exists()) {
                    val oldId = doc.getString("tv_device") ?: ""
                    // The profile points at a different id, so the registry entry is moved: delete
                    // the old entry, write the new one, then repoint tv_device. The profile is
                    // re-read so the status sees the new tv_device. This returns directly, so the
                    // registry checks below run only when no migration happened.
                    if (oldId.isNotEmpty() && oldId != deviceId) {
                        Log.d(TAG, "Device ID change detected (Old: $oldId, New: $deviceId). Starting migration...")
                        
                        // 1. Delete old device registration
                        db.collection("devices_tv").document(oldId).delete().await()
                        
                        // 2. Register new device
                        db.collection("devices_tv").document(deviceId).set(mapOf("email" to email)).await()
                        
                        // 3. Update pointer in user profile
                        userDocRef.update("tv_device", deviceId).await()
                        
                        Log.d(TAG, "Migration successful.")
                        
                        // 4. Refresh doc for status check
                        doc = userDocRef.get(com.google.firebase.firestore.Source.SERVER).await()
                        return@withTimeoutOrNull getStatusFromSnapshot(doc, context)
                    }
                }

                // Device Registry Check
                if (email.isNotEmpty()) {
                    val devDocRef = db.collection("devices_tv").document(deviceId)
                    val devDoc = devDocRef.get(com.google.firebase.firestore.Source.SERVER).await()
                    
                    if (devDoc.exists()) {
                        val registeredEmail = devDoc.getString("email")?.lowercase()?.trim()
                        // An entry with no email field gives null and is accepted as if unowned.
                        if (registeredEmail != null && registeredEmail != email) {
                            Log.w(TAG, "Conflict: Device ID belongs to another user: $registeredEmail")
                            return@withTimeoutOrNull SubscriptionStatus.DEVICE_LIMIT_REACHED
                        }
                    } else {
                        // Check if this email is already on another TV
                        val conflict = db.collection("devices_tv").whereEqualTo("email", email).get(com.google.firebase.firestore.Source.SERVER).await()
                        // Any entry for this email under some other document id means the account
                        // is already bound to another TV.
                        if (!conflict.isEmpty) {
                            Log.w(TAG, "Email already registered on a different TV")
                            return@withTimeoutOrNull SubscriptionStatus.DEVICE_LIMIT_REACHED
                        }
                        
                        Log.d(TAG, "Registering new TV device...")
                        // Register the device
                        devDocRef.set(mapOf("email" to email)).await()
                    }
                }

                // First sign-in creates a trial profile already bound to this TV. Because
                // is_premium is false, status depends on trial_start, not the client-computed
                // expiry_date. The server re-read lets trial_start hold its resolved server
                // timestamp.
                if (!doc.exists()) {
                    Log.d(TAG, "User doc doesn't exist. Creating in Firestore...")
                    val trialEnd = Date(now + (72L * 60 * 60 * 1000))
                    val trialData = hashMapOf(
                        "email" to email,
                        "trial_start" to FieldValue.serverTimestamp(),
                        "expiry_date" to Timestamp(trialEnd),
                        "is_premium" to false,
                        "wallet_balance" to 0.0,
                        "active_plan" to "",
                        "mobile_device" to "",
                        "tv_device" to deviceId,
                        "created_at" to FieldValue.serverTimestamp(),
                        "tv_version_code" to 1L
                    )
                    userDocRef.set(trialData).await()
                    doc = userDocRef.get(com.google.firebase.firestore.Source.SERVER).await()
                    return@withTimeoutOrNull getStatusFromSnapshot(doc, context)
                }

                val currentTvDev = doc.getString("tv_device") ?: ""
                // An existing profile with no TV yet is bound to this device, then re-read and
                // evaluated.
                if (currentTvDev.isEmpty()) {
                    Log.d(TAG, "Binding TV device to existing profile...")
                    // Only bind if no device is set yet
                    userDocRef.update("tv_device", deviceId).await()
                    doc = userDocRef.get(com.google.firebase.firestore.Source.SERVER).await()
                    return@withTimeoutOrNull getStatusFromSnapshot(doc, context)
                } else if (currentTvDev != deviceId) {
                    // Already locked to another device
                    return@withTimeoutOrNull SubscriptionStatus.DEVICE_LIMIT_REACHED
                }

                return@withTimeoutOrNull getStatusFromSnapshot(doc, context)

            } catch (e: Exception) {
                // Errors are logged and rethrown, so callers see Firestore failures as exceptions.
                // Only the timeout path maps to EXPIRED.
                Log.e(TAG, "CRITICAL FIRESTORE ERROR: ${e.message}", e)
                throw e
            }
        } ?: SubscriptionStatus.EXPIRED
    }
}
