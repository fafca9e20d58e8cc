/*
 * Drives the search flow end to end under Robolectric. The home sidebar's search button must start
 * SearchActivity, and a submitted query must fill the results fragment's adapter with a Movies row
 * and a TV Series row from the shared test server. A series card must then open
 * SeriesDetailActivity. A whitespace-only query must empty the rows and send no request.
 */
package com.fenranix.tv

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @After
    fun close() = closeHomes()

    @Test
    fun queryShowsFilmAndSeriesCardsThatOpenAndBlankAsksNothing() {
        val server = server()
        val home = startHome().setup().get()
        home.findViewById<android.view.View>(R.id.btn_sidebar_search).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, opened.component?.className)

        // The intent that the home screen started is passed in, so SearchActivity gets exactly the
        // extras that real navigation gives it.
        val activity = Robolectric.buildActivity(SearchActivity::class.java, opened).setup().get()
        val results = activity.supportFragmentManager.findFragmentById(R.id.search_results) as SearchActivity.SearchResultsFragment
        val rows = results.adapter as ArrayObjectAdapter
        val query = activity.findViewById<EditText>(R.id.search_query)

        query.setText("ar")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search answers off the main thread, so waitUntil keeps idling the looper until two
        // rows arrive. Those are the Movies and TV Series rows checked below.
        waitUntil { rows.size() == 2 }
        val found = rows.unmodifiableList<ListRow>().associate { row ->
            row.headerItem.name to (row.adapter as ArrayObjectAdapter).unmodifiableList<MovieData>().map { it.title to it.isTvSeries }
        }
        assertEquals(mapOf("Movies" to listOf("Star Circuit" to false),
            "TV Series" to listOf("Harbor Lights" to true, "Kitchen Wars" to true)), found)

        val card = CardPresenter()
        val holder = card.onCreateViewHolder(android.widget.FrameLayout(activity))
        // A fresh CardPresenter is bound to the first TV Series item, Harbor Lights, so the click
        // runs the presenter's own handling.
        card.onBindViewHolder(holder, (rows.get(1) as ListRow).adapter.get(0))
        holder.view.performClick()
        assertEquals(SeriesDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // The request count is taken before the blank query, so any request that query sends would
        // show up as growth.
        val asked = server.requests.size
        query.setText("  ")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertEquals(0, rows.size())
        // The sleep gives a background request time to reach the server. idle only runs the main
        // looper.
        Thread.sleep(200)
        assertTrue(server.requests.size == asked)
    }
}
