/*
 * Sets up Firebase when the process starts, installs Play Integrity as the App Check provider, and
 * requests one token only to log whether it arrived. It then runs two environment checks whose
 * results are only logged as warnings, so neither a failed token nor a flagged device stops
 * startup.
 */
package com.fenranix.tv

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

class FenraNixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize Firebase
        FirebaseApp.initializeApp(this)
        
        // FirebaseAppCheck.getInstance() uses the default FirebaseApp, so it must come after
        // initializeApp above.
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
        firebaseAppCheck.getAppCheckToken(false)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("AppCheck", "✅ App Check Success: Token retrieved")
                } else {
                    Log.e("AppCheck", "❌ App Check Failed: ${task.exception?.message}")
                }
            }
            
        checkSecurityEnvironment()
    }
    
    private fun checkSecurityEnvironment() {
        if (SecurityUtils.isDeviceRooted()) {
            Log.w("FENRANIX_SEC", "⚠️ SECURITY WARNING: Device is rooted")
        }
        
        if (SecurityUtils.isDebuggerAttached()) {
            Log.w("FENRANIX_SEC", "⚠️ SECURITY WARNING: Debugger is attached")
        }
    }
}
