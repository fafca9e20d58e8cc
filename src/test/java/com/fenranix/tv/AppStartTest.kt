/*
 * Checks that app start initialises Firebase, logs App Check success, and writes a security
 * warning exactly when SecurityUtils reports a rooted device or an attached debugger. It then
 * shows that a test-keys build tag alone makes isDeviceRooted true.
 */
package com.fenranix.tv

import android.os.Looper
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationInitialisesFirebaseAndLogsAppCheckAndSecurity() {
        val app = RuntimeEnvironment.getApplication()
        // Runs queued main-thread work so the startup logs exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(app is FenraNixApplication)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertTrue(ShadowLog.getLogsForTag("AppCheck").any { it.msg.contains("App Check Success") })
        val warnings = ShadowLog.getLogsForTag("FENRANIX_SEC").map { it.msg }
        // Compares against the live checks, so the test holds on rooted and unrooted machines and
        // with or without a debugger.
        assertEquals(SecurityUtils.isDeviceRooted(), warnings.any { it.contains("rooted") })
        assertEquals(SecurityUtils.isDebuggerAttached(), warnings.any { it.contains("Debugger") })

        ShadowBuild.setTags("test-keys")
        assertTrue(SecurityUtils.isDeviceRooted())
    }
}
