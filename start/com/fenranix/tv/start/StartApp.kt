/*
 * The app's start outside a device: Robolectric plays Android. It points the app's outside hosts at
 * the local stand-in server, lets Robolectric create the Application that the manifest names,
 * launches the manifest's launcher activity and prints what its screen shows.
 */
package com.fenranix.tv.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenranix.tv.HostSettings
import com.fenranix.tv.stubs.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * The qualifiers give a 960x540 dp television configuration, so resources are chosen as for a TV
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class StartApp {

    /**
     * Running as a JUnit test lets RobolectricTestRunner build the Android environment first.
     */
    @Test
    fun launch() {
        // use closes the server when launch ends, even if it throws.
        StandInServer().use { server ->
            HostSettings.tmdbApi = "${server.baseUrl}/3"
            HostSettings.tmdbProxy = "${server.baseUrl}/proxy"
            HostSettings.subtitlesApi = "${server.baseUrl}/subs"
            HostSettings.embed = "${server.baseUrl}/embed"

            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // The first activity that answers MAIN/LAUNCHER for this package is taken, and first()
            // throws if there is none.
            val component = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(component.name) as Class<Activity>
            // setup takes the activity through create, start and resume and makes it visible, so
            // the view tree is laid out for the dump.
            val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

            println("Application: ${app.javaClass.name}")
            println("Screen: ${activity.javaClass.simpleName}")
            show(activity.window.decorView, "  ")
        }
    }

    /**
     * Walks the tree depth first and skips a view that is not VISIBLE together with all its
     * children. The indent is passed through unchanged, so every printed line has the same indent.
     */
    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val label = when {
            // A view with text prints its class and text. Otherwise, a view that is both clickable
            // and focusable prints as a button with its id's entry name, or with nothing when it
            // has no id.
            view is TextView && view.text.isNotEmpty() -> "${view.javaClass.simpleName} \"${view.text}\""
            view.isClickable && view.isFocusable -> "button ${resourceName(view)}"
            else -> null
        }
        label?.let { println(indent + it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }

    private fun resourceName(view: View) =
        if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The property is set before JUnitCore starts, so Robolectric reads it when it sets
            // up.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // Each failure's trace is printed first, then the process exits with 0 on success and
            // 1 otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
