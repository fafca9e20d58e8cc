/*
 * Runs MainActivity against a StandInServer catalogue and checks the home screen. The tests cover
 * the order and content of the category rows and the hero row, the player or series screen that a
 * hero or card click opens together with the history it saves, and the sidebar's focus animation
 * and navigation. Rows are read from the browse fragment's adapter in the container, and views are
 * located by walking the view tree. closeHomes runs after each test.
 */
package com.fenranix.tv

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import com.fenranix.tv.stubs.StandInServer
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After
    fun close() = closeHomes()

    /**
     * The rows live in the adapter of the browse fragment held in the container.
     */
    private fun rowsOf(activity: MainActivity): ArrayObjectAdapter =
        (activity.supportFragmentManager.findFragmentById(R.id.container) as MainBrowseFragment).adapter as ArrayObjectAdapter

    private fun ListRow.movies() = (adapter as ArrayObjectAdapter).unmodifiableList<MovieData>()

    /**
     * Depth-first walk that collects every descendant of the given type, each parent before its
     * children.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): List<T> = (0 until childCount).flatMap { i ->
        val child = getChildAt(i)
        (if (type.isInstance(child)) listOf(type.cast(child)!!) else emptyList()) + ((child as? ViewGroup)?.find(type) ?: emptyList())
    }

    @Test
    fun categoryRowsInOrderWithHeroAndWithoutEmptyOrFailedOnes() {
        // 25 films make Trending span two pages; with no Japanese films the anime row is empty,
        // and with no series in the catalogue the TV request fails.
        val catalog = StandInServer.loadCatalog()
        val movies = catalog.getJSONArray("movies")
        for (i in 0 until movies.length()) movies.getJSONObject(i).put("original_language", "en")
        // Adds thirteen films, ids 301 to 313, all with genre 99, English, and an imdb id each.
        for (id in 301..313) movies.put(JSONObject().put("id", id).put("title", "Documentary $id").put("genre_ids", listOf(99))
            .put("release_date", "2000-01-01").put("popularity", 1.0).put("original_language", "en").put("imdb_id", "tt0000$id"))
        catalog.remove("series")

        StandInServer(catalog).use { server ->
            pointHostsAt(server)
            val activity = startHome().setup().get()
            val rows = rowsOf(activity)
            // Waits until seven rows exist and eighteen requests have been made, so every row,
            // including the dropped ones, has settled before asserting.
            waitUntil(30) { rows.size() == 7 && server.requests.size == 18 }
            idle()

            val listRows = rows.unmodifiableList<ListRow>()
            // The hero row has no header, hence the leading null; the empty anime row and the
            // failed series row do not appear at all.
            assertEquals(listOf(null, "Trending Now", "Popular", "High Budget Hits", "High Action Budget Movies",
                "Mind-Bending Sci-Fi", "Top Comedy Hits"), listRows.map { it.headerItem?.name })
            assertTrue(rows.get(0) is ListRow && (listRows[0].adapter.getPresenter(null) is HeroPresenter))
            val trending = listRows[1].movies()
            // The hero shows the first five Trending films.
            assertEquals(listRows[0].movies(), trending.take(5))
            // Twenty-five distinct ids show that the second page was appended to the first without
            // repeats.
            assertEquals(25, trending.map { it.tmdbId }.distinct().size)
            assertEquals(setOf("102", "109"), listRows[5].movies().map { it.tmdbId }.toSet())
            // The sci-fi row asks discover for genre 878 limited to three keywords, and the
            // catalogue lets only films 102 and 109 through.
            assertTrue(server.requests.any { it.contains("/discover/movie?with_genres=878&with_keywords=207317|209714|156087") })
        }
    }

    @Test
    fun cardsAndHeroOpenPlayerOrSeriesAndSaveHistory() {
        server()
        val activity = startHome().setup().visible().get()
        val rows = rowsOf(activity)
        // With the full catalogue the home screen builds ten rows.
        waitUntil { rows.size() == 10 }
        idle()

        val root = activity.findViewById<ViewGroup>(R.id.container)
        // The play button sits inside the hero card, so it is found by id among all descendants.
        root.find(View::class.java).first { it.id == R.id.btn_hero_play }.performClick()
        val hero = rows.unmodifiableList<ListRow>()[0].movies()[0]
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(hero.tmdbId, player.getStringExtra("TMDB_ID"))
        assertEquals(hero.title, player.getStringExtra("TITLE"))
        // The default is true, so false proves the hero opened the player as a film.
        assertFalse(player.getBooleanExtra("IS_TV", true))

        (activity.supportFragmentManager.findFragmentById(R.id.container) as MainBrowseFragment).setSelectedPosition(2, false)
        idle()
        // Series cards carry "TV Series" as their content text.
        val seriesCard = root.find(ImageCardView::class.java).first { it.contentText == "TV Series" }
        seriesCard.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component?.className)
        val series = detail.getSerializableExtra("MOVIE_DATA") as MovieData
        assertEquals(seriesCard.titleText, series.title)
        // The series comes before the hero film, newest first, so both clicks were saved to
        // history.
        assertEquals(listOf(series, hero), HistoryManager.getRecentHistory(activity))
    }

    @Test
    fun sidebarSlidesInWhileFocusedAndOpensItsScreens() {
        server()
        val activity = startHome().setup().visible().get()
        val sidebar = activity.findViewById<View>(R.id.sidebar)
        val home = activity.findViewById<View>(R.id.btn_sidebar_home)
        idle()
        // At rest the sidebar sits off-screen by its own width.
        assertEquals(-sidebar.width.toFloat(), sidebar.translationX)

        home.requestFocus()
        // 400 ms lets the slide-in animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(0f, sidebar.translationX)
        assertEquals(1f, sidebar.alpha)
        // The focused button is scaled up to 1.2.
        assertEquals(1.2f, home.scaleX)

        home.clearFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(-sidebar.width.toFloat(), sidebar.translationX)
        assertEquals(0f, sidebar.alpha)

        val before = activity.supportFragmentManager.findFragmentById(R.id.container)
        home.performClick()
        idle()
        // Home puts a new fragment instance in the container, so the rows are rebuilt.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) !== before)
        activity.findViewById<View>(R.id.btn_sidebar_account).performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
