/*
 * Checks SeriesDetailActivity against the shared test server. Opened with a MovieData extra, it
 * must show the title, overview and info line and list seasons in a spinner. It must load the
 * chosen season's episodes and start PlayerActivity with the series id, season and episode. A
 * second test requires that with no signed-in user nothing is requested and the loading spinner
 * hides. A third serves every answer through a MockWebServer that delays bodies by three seconds,
 * and measures how long the main thread is held.
 */
package com.fenranix.tv

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesDetailActivityTest {

    /**
     * The overview is built from the title as "<title>: a series overview.", and the assertions
     * read that text back.
     */
    private fun open(id: String, title: String) = Robolectric.buildActivity(SeriesDetailActivity::class.java,
        Intent().putExtra("MOVIE_DATA", MovieData(id, "", title, "", "", "$title: a series overview.", listOf(18), true)))
        .setup().get()

    /**
     * A missing adapter counts as no seasons, so callers can poll this before loading finishes.
     */
    private fun seasons(activity: SeriesDetailActivity): List<String> {
        val spinner = activity.findViewById<Spinner>(R.id.season_spinner)
        return (0 until (spinner.adapter?.count ?: 0)).map { spinner.adapter.getItem(it).toString() }
    }

    @Test
    fun seasonsAndEpisodesLoadAndAnEpisodeOpensThePlayer() {
        server()
        signInNewUser()
        val activity = open("201", "Harbor Lights")
        val episodes = activity.findViewById<RecyclerView>(R.id.rv_episodes)
        // Three episodes is what the server gives for Season 1, the spinner's default selection.
        waitUntil { episodes.adapter?.itemCount == 3 }

        assertEquals("Harbor Lights", activity.findViewById<TextView>(R.id.series_title).text.toString())
        assertEquals("Harbor Lights: a series overview.", activity.findViewById<TextView>(R.id.series_overview).text.toString())
        assertEquals("2019 • TV Series • Drama, Crime", activity.findViewById<TextView>(R.id.series_info).text.toString())
        assertEquals(listOf("Season 1", "Season 2", "Specials"), seasons(activity))

        // Index 1 selects Season 2. The wait below expects its two episodes, and the extras
        // confirm SEASON is 2.
        activity.findViewById<Spinner>(R.id.season_spinner).setSelection(1)
        waitUntil { episodes.adapter?.itemCount == 2 }
        idle()
        // The RecyclerView needs a measure and layout pass before findViewHolderForAdapterPosition
        // can return a bound holder.
        episodes.measure(0, 0)
        episodes.layout(0, 0, 1920, 600)
        episodes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("201", player.getStringExtra("TMDB_ID"))
        // Spinner index 1 becomes season 2 and adapter position 0 becomes episode 1, so the extras
        // carry numbers, not positions.
        assertEquals(2, player.getIntExtra("SEASON", -1))
        assertEquals(1, player.getIntExtra("EPISODE", -1))
        assertTrue(player.getBooleanExtra("IS_TV", false))
        // After the click, loading must end with the spinner GONE.
        waitUntil { activity.findViewById<ProgressBar>(R.id.loading_spinner).visibility == View.GONE }

        // A second series with a single season shows that the season list comes from each series'
        // own data.
        val orbit = open("202", "Orbit Station")
        waitUntil { seasons(orbit).isNotEmpty() }
        assertEquals(listOf("Season 1"), seasons(orbit))
    }

    @Test
    fun withoutASignedInUserNothingIsAskedAndTheSpinnerHides() {
        // server() is still called so the hosts point at the test server. Its request count before
        // opening is the baseline.
        val requests = server().requests.size
        FirebaseAuth.getInstance().signOut()
        val activity = open("201", "Harbor Lights")
        idle()
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.loading_spinner).visibility)
        assertEquals(requests, server().requests.size)
        assertTrue(seasons(activity).isEmpty())
    }

    @Test
    fun slowAnswersAreReadOffTheMainThread() {
        val standIn = server()
        MockWebServer().use { slow ->
            slow.dispatcher = object : Dispatcher() {
                // Each answer is the shared server's own response for the same request, with only
                // its body delayed three seconds.
                override fun dispatch(request: RecordedRequest) = standIn.dispatch(request).setBodyDelay(3, TimeUnit.SECONDS)
            }
            // Only the proxy host moves to the slow server. The other hosts stay on the shared
            // one.
            HostSettings.tmdbProxy = slow.url("/proxy").toString()
            signInNewUser()
            val activity = open("201", "Harbor Lights")
            var last = System.currentTimeMillis()
            var longest = 0L
            // Each poll records the gap since the previous poll. Polls normally sleep 20 ms, so a
            // gap near the 3 s body delay would mean a body was read on the main thread. The 2000
            // ms limit sits below that delay.
            waitUntil(30) {
                longest = maxOf(longest, System.currentTimeMillis() - last)
                last = System.currentTimeMillis()
                activity.findViewById<RecyclerView>(R.id.rv_episodes).adapter?.itemCount == 3
            }
            assertTrue("main thread held for $longest ms", longest < 2000)
        }
    }
}
