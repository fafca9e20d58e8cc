package com.fenranix.tv

import android.os.Looper
import android.provider.Settings
import android.util.Base64
import com.fenranix.tv.stubs.StandInServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

private val sharedServer by lazy { StandInServer() }

/** One stand-in server for the whole run, with the app's hosts pointed at it. */
fun server(): StandInServer = sharedServer.also { pointHostsAt(it) }

fun pointHostsAt(server: StandInServer) {
    HostSettings.tmdbApi = "${server.baseUrl}/3"
    HostSettings.tmdbProxy = "${server.baseUrl}/proxy"
    HostSettings.subtitlesApi = "${server.baseUrl}/subs"
    HostSettings.embed = "${server.baseUrl}/embed"
}

fun unique(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"

/** A Google ID token (a JWT) whose payload names the user. */
fun idToken(uid: String, email: String): String {
    fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return part("""{"alg":"none"}""") + "." + part("""{"sub":"$uid","email":"$email"}""") + ".sig"
}

/** Signs a fresh user in on a fresh TV and gives the user's document reference. */
fun signInNewUser(): DocumentReference {
    setDeviceId(unique("tv"))
    val uid = unique("uid")
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, "$uid@example.com"), null))
    return FirebaseFirestore.getInstance().collection("users").document(uid)
}

fun setDeviceId(id: String) {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)
}

fun deviceId(): String = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

private val startedHomes = mutableListOf<ActivityController<MainActivity>>()

/** A home screen that [closeHomes] closes after the test, so that no late row answer reaches the next test's start. */
fun startHome(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).also { startedHomes += it }

fun closeHomes() {
    startedHomes.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    startedHomes.clear()
    idle()
}

/** Runs the main looper until [done] holds, while background work (HTTP, players) goes on. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("condition not met in $seconds s", done())
}
