/*
 * Stand-in for Firebase App Check (a device attestation service no registry serves). Once a
 * provider factory is installed, a token request gives a token from that provider; before, it
 * fails as the real service does.
 */
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAppCheck private constructor() {
    private var factory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        this.factory = factory
    }

    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> {
        val provider = factory ?: return Tasks.forException(IllegalStateException("No AppCheckProvider installed."))
        return provider.create().getToken()
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}

class AppCheckToken(val token: String, val expireTimeMillis: Long)

fun interface AppCheckProvider {
    fun getToken(): Task<AppCheckToken>
}

fun interface AppCheckProviderFactory {
    fun create(): AppCheckProvider
}

internal fun attestedToken(): Task<AppCheckToken> =
    Tasks.forResult(AppCheckToken(UUID.randomUUID().toString(), System.currentTimeMillis() + 3_600_000L))
