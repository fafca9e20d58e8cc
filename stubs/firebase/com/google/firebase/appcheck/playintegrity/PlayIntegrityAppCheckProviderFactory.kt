/*
 * Stand-in for App Check's Play Integrity provider (device attestation through Google Play, which
 * no registry serves): its provider hands out a fresh token for this device.
 */
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.attestedToken

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    override fun create(): AppCheckProvider = AppCheckProvider { attestedToken() }

    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
