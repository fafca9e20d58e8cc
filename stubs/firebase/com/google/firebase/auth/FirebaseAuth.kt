/*
 * Stand-in for Firebase Authentication (a sign-in service no registry serves). It signs in the
 * user named by a Google ID token: the `sub` and `email` claims of the JWT's payload, which it
 * reads without checking the signature. It keeps the user for the life of the process.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            val payload = credential.idToken.split('.')[1]
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            FirebaseUser(claims.getString("sub"), claims.optString("email").ifEmpty { null }, credential.idToken)
        } catch (e: Exception) {
            return Tasks.forException(FirebaseAuthException("The supplied auth credential is malformed ($e)"))
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult(val user: FirebaseUser)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken ?: "")
}

class FirebaseUser internal constructor(val uid: String, val email: String?, private val idToken: String) {
    /** The token is the Google ID token that the user signed in with. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)
