/*
 * Tests SubscriptionManager against Firestore in two ways. checkSubscriptionStatus is run blocking
 * for the signed-in user on the current device id. getStatusFromSnapshot is called on a given user
 * document. Users are kept in the users collection by uid, and devices_tv maps a device id to the
 * bound email. The tests assert how a check creates, moves or refuses those records. Every case
 * signs in a fresh user on a fresh device id, so no binding carries over.
 */
package com.fenranix.tv

import com.fenranix.tv.SubscriptionManager.SubscriptionStatus.DEVICE_LIMIT_REACHED
import com.fenranix.tv.SubscriptionManager.SubscriptionStatus.EXPIRED
import com.fenranix.tv.SubscriptionManager.SubscriptionStatus.PREMIUM
import com.fenranix.tv.SubscriptionManager.SubscriptionStatus.TRIAL
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val devices = FirebaseFirestore.getInstance().collection("devices_tv")
    private val hour = 3_600_000L

    /**
     * runBlocking makes the suspend check return directly, so its status can be asserted in line.
     */
    private fun check() = runBlocking { SubscriptionManager.checkSubscriptionStatus(context) }
    private fun DocumentReference.snapshot() = get().result
    private fun email() = FirebaseAuth.getInstance().currentUser!!.email!!
    /**
     * Negative hours give a future time: ago(-24) is one day ahead.
     */
    private fun ago(hours: Long) = Timestamp(Date(System.currentTimeMillis() - hours * hour))

    @Test
    fun firstSignInCreatesATrialAndRegistersThisTv() {
        val user = signInNewUser()
        assertEquals(TRIAL, check())

        val doc = user.snapshot()
        val start = doc.getTimestamp("trial_start")!!.toDate().time
        // trial_start must be within a minute of now, and expiry_date 72 hours after it within a
        // minute. For a start at T, that is about T + 259,200,000 ms.
        assertTrue(System.currentTimeMillis() - start < 60_000)
        assertTrue(Math.abs(doc.getTimestamp("expiry_date")!!.toDate().time - start - 72 * hour) < 60_000)
        assertEquals(false, doc.getBoolean("is_premium"))
        assertEquals(deviceId(), doc.getString("tv_device"))
        assertEquals(1L, doc.getLong("tv_version_code"))
        // The device record is keyed by this TV's id and holds the user's email.
        assertEquals(email(), devices.document(deviceId()).snapshot().getString("email"))
    }

    @Test
    fun returningUsersAreBoundOrMovedToThisTv() {
        val unbound = signInNewUser()
        // This document has no tv_device and a trial started an hour ago. The check binds it to
        // this TV and still reports TRIAL.
        unbound.set(mapOf("email" to email(), "trial_start" to ago(1), "is_premium" to false))
        assertEquals(TRIAL, check())
        assertEquals(deviceId(), unbound.snapshot().getString("tv_device"))

        val moved = signInNewUser()
        val oldTv = unique("old-tv")
        // A premium user is bound to an old TV that also has a devices_tv record. The check must
        // delete that record, register this TV and repoint tv_device.
        moved.set(mapOf("email" to email(), "is_premium" to true, "tv_device" to oldTv))
        devices.document(oldTv).set(mapOf("email" to email()))
        assertEquals(PREMIUM, check())
        assertFalse(devices.document(oldTv).snapshot().exists())
        assertEquals(email(), devices.document(deviceId()).snapshot().getString("email"))
        assertEquals(deviceId(), moved.snapshot().getString("tv_device"))
    }

    @Test
    fun aTvOrAnEmailBoundElsewhereReachesTheDeviceLimit() {
        signInNewUser()
        // This TV is already registered to a different email, so a new user here is refused.
        devices.document(deviceId()).set(mapOf("email" to "someone-else@example.com"))
        assertEquals(DEVICE_LIMIT_REACHED, check())

        val user = signInNewUser()
        // This user's email is registered on another TV. The check refuses, and no user document
        // is left behind.
        devices.document(unique("other-tv")).set(mapOf("email" to email()))
        assertEquals(DEVICE_LIMIT_REACHED, check())
        assertFalse(user.snapshot().exists())

        FirebaseAuth.getInstance().signOut()
        // With nobody signed in, the check reports EXPIRED.
        assertEquals(EXPIRED, check())
    }

    @Test
    fun statusFollowsPremiumExpiryTrialAndDevice() {
        val user = signInNewUser()
        // The fields are written over a base tv_device for this TV. A later pair with the same key
        // replaces the base, as Map plus does.
        fun status(vararg fields: Pair<String, Any>): SubscriptionManager.SubscriptionStatus {
            user.set(mapOf("tv_device" to deviceId()) + fields)
            return SubscriptionManager.getStatusFromSnapshot(user.snapshot(), context)
        }
        assertEquals(PREMIUM, status("is_premium" to true))
        // Premium holds while expiry_date is absent or in the future, and fails once it has
        // passed.
        assertEquals(PREMIUM, status("is_premium" to true, "expiry_date" to ago(-24)))
        assertEquals(EXPIRED, status("is_premium" to true, "expiry_date" to ago(1)))
        // The trial lasts 72 hours: a start 71 hours ago is TRIAL, and 73 hours ago is EXPIRED.
        assertEquals(TRIAL, status("is_premium" to false, "trial_start" to ago(71)))
        assertEquals(EXPIRED, status("is_premium" to false, "trial_start" to ago(73)))
        // A tv_device other than this TV gives DEVICE_LIMIT_REACHED, even for a premium user.
        assertEquals(DEVICE_LIMIT_REACHED, status("is_premium" to true, "tv_device" to "another-tv"))
    }
}
