/*
 * Fetches movie and TV listings from TMDB and shows them as Leanback rows of cards, with a hero
 * row above the trending category. onCreate installs mRowsAdapter, which must exist before any
 * load appends rows. onViewCreated adjusts the grid layout and starts loadMovies once. loadMovies
 * runs every category concurrently, two pages each, through fetchTmdb. fetchTmdb builds the
 * request URL and turns the JSON results into MovieData, returning an empty list on failure.
 */
package com.fenranix.tv

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

open class MainBrowseFragment : RowsSupportFragment() {

    /**
     * Created in onCreate and set as the fragment's adapter; loadMovies only appends rows to it
     * and never clears it.
     */
    protected lateinit var mRowsAdapter: ArrayObjectAdapter
    /**
     * Sent as the api_key query parameter on every URL built in fetchTmdb.
     */
    val TMDB_API_KEY = "YOUR_TMDB_API_KEY"

    /**
     * Stored on the fragment instance, so if only the view is recreated, the rows already in
     * mRowsAdapter are not fetched again.
     */
    protected var isDataLoaded = false

    /**
     * Built on first use, and requireContext throws if the fragment is detached. Responses are
     * cached in the app cache directory, up to 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    val client by lazy {
        val cacheDir = requireContext().cacheDir
        val cache = Cache(cacheDir, 50L * 1024 * 1024)
        OkHttpClient.Builder()
            .cache(cache)
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("FENRANIX", "MainBrowseFragment onCreate")
        // The focused card is zoomed by the medium factor, and RowHeaderPresenter draws each row's
        // HeaderItem title.
        val listRowPresenter = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM).apply {
            headerPresenter = RowHeaderPresenter()
        }
        mRowsAdapter = ArrayObjectAdapter(listRowPresenter)
        adapter = mRowsAdapter
        setupEventListeners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("FENRANIX", "MainBrowseFragment onViewCreated")
        // Also run from onStart, so the padding and alignment are set again each time the fragment
        // becomes visible, not only when the view is built.
        applyLayoutFixes()
        
        if (!isDataLoaded) {
            lifecycleScope.launch {
                loadMovies()
                isDataLoaded = true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        applyLayoutFixes()
    }

    private fun applyLayoutFixes() {
        // Posted so the lookup runs after the view hierarchy is attached; when view is null,
        // nothing happens.
        view?.post {
            try {
                val verticalGrid = view?.findViewById<VerticalGridView>(androidx.leanback.R.id.container_list)
                verticalGrid?.apply {
                    // Converts dp to px, so on a density of 2.0 the padding is 240 px. Turning off
                    // clipToPadding lets rows scroll through that padded area.
                    val topPaddingPx = (120 * resources.displayMetrics.density).toInt()
                    setPadding(0, topPaddingPx, 0, 0)
                    clipToPadding = false
                    // Low-edge alignment with a fixed offset and the percent disabled keeps the
                    // focused row a set number of pixels from the edge (400 px at density 2.0),
                    // whatever the grid height.
                    windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
                    windowAlignmentOffset = (200 * resources.displayMetrics.density).toInt()
                    windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
                    isFocusSearchDisabled = false
                    // Pressing left from the rows moves focus to btn_sidebar_search, which the
                    // hosting layout must provide.
                    nextFocusLeftId = R.id.btn_sidebar_search
                }
                Log.d("FENRANIX", "Layout adjustment applied successfully")
            } catch (e: Exception) {
                Log.e("FENRANIX", "Layout adjustment failed", e)
            }
        }
    }

    private fun setupEventListeners() {}

    private fun loadMovies() {
        Log.d("FENRANIX", "Playback Trace: loadMovies() started")

        lifecycleScope.launch {
            try {
                // Each category becomes an IO coroutine that starts right away, so all categories
                // download in parallel while rows are still added in list order.
                val categoryRequests: List<Deferred<Pair<String, List<MovieData>>>> = listOf(
                    "Trending Now" to "/trending/movie/week",
                    "TV Series" to "/tv/top_rated",
                    "Popular" to "/movie/popular",
                    "High Budget Hits" to "/discover/movie?primary_release_date.gte=2012-01-01&sort_by=revenue.desc",
                    "High Action Budget Movies" to "/discover/movie?with_genres=28&primary_release_date.gte=2012-01-01&sort_by=revenue.desc",
                    "Mind-Bending Sci-Fi" to "/discover/movie?with_genres=878&with_keywords=207317|209714|156087&sort_by=popularity.desc",
                    "Top Comedy Hits" to "/discover/movie?with_genres=35&sort_by=popularity.desc&vote_count.gte=500",
                    "Japanese Anime Hits" to "/discover/movie?with_genres=16&with_original_language=ja&sort_by=popularity.desc",
                    "International Hits (Non-English)" to "/discover/movie?with_original_language=ko|ja|es|fr&vote_count.gte=200&sort_by=popularity.desc"
                ).map { (title, endpoint) ->
                    async(Dispatchers.IO) {

                        // Both pages of a category are requested concurrently. A failed page gives
                        // an empty list rather than an exception, so the other page still fills
                        // the row.
                        val pages = (1..2).map { page ->
                            async { fetchTmdb(endpoint, page) }
                        }

                        // The two pages can overlap, so repeats are dropped by tmdbId. The shuffle
                        // changes the row order on each load, and take(60) caps the row length.
                        val movies = pages.awaitAll()
                            .flatten()
                            .distinctBy { it.tmdbId }

                        title to movies.shuffled().take(60)
                    }
                }

                // Rows are added in category order as each result arrives
                categoryRequests.forEach { deferred ->
                    val (title, movies) = deferred.await()
                    // Categories that came back empty get no row. isAdded stops rows being added
                    // after the fragment has left its activity.
                    if (movies.isNotEmpty() && isAdded) {
                        // The trending category also gets a hero row of its first five shuffled
                        // items. It is added just before the category's own card row.
                        if (title == "Trending Now") {
                            mRowsAdapter.add(createHeroRow(movies.take(5)))
                        }
                        mRowsAdapter.add(createRow(title, movies))
                    }
                }

            } catch (e: Exception) {
                // Any exception from await or from adding rows ends the loop, so the remaining
                // categories are not shown.
                Log.e("FENRANIX", "Playback Trace: loadMovies error", e)
            }
        }
    }

    /**
     * The header is null, so the hero row shows no title above it.
     */
    private fun createHeroRow(movies: List<MovieData>): ListRow {
        val presenter = HeroPresenter()
        val adapter = ArrayObjectAdapter(presenter).apply {
            addAll(0, movies)
        }
        return ListRow(null, adapter)
    }

    /**
     * Every item is added in the given order to a new adapter that uses CardPresenter.
     */
    protected fun createRow(title: String, movies: List<MovieData>): ListRow {
        val presenter = CardPresenter()
        val adapter = ArrayObjectAdapter(presenter)
        movies.forEach {
            adapter.add(it)
        }

        return ListRow(HeaderItem(title), adapter)
    }

    suspend fun fetchTmdb(endpoint: String, page: Int = 1): List<MovieData> {
        return withContext(Dispatchers.IO) {
            val list = mutableListOf<MovieData>()
            try {
                // "/movie/popular" with page 2 becomes "/movie/popular?page=2&api_key=…", while
                // discover endpoints already have a query and get "&page=2".
                val separator = if (endpoint.contains("?")) "&" else "?"
                val url = "${HostSettings.tmdbApi}$endpoint${separator}page=$page&api_key=$TMDB_API_KEY"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                val jsonStr = response.body?.string()

                // A non-success status, a missing body or a missing "results" array leaves the
                // list empty.
                if (response.isSuccessful && jsonStr != null) {
                    val json = JSONObject(jsonStr)
                    val jsonArray = json.optJSONArray("results")

                    if (jsonArray != null) {
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            // Items without an id get an empty tmdbId, and distinctBy in
                            // loadMovies then keeps only the first of them.
                            val id = obj.optString("id", "")
                            val poster = obj.optString("poster_path", "")
                            val backdrop = obj.optString("backdrop_path", "")

                            // The endpoint decides the type for every item in the page, and TV
                            // items take their title from "name" instead of "title".
                            val isTvSeries = endpoint.contains("/tv/") || endpoint.contains("/tv?")
                            val title = obj.optString(if (isTvSeries) "name" else "title", "Unknown")

                            val overview = obj.optString("overview", "")
                            val genreArray = obj.optJSONArray("genre_ids")
                            val genreList = ArrayList<Int>()
                            if (genreArray != null) {
                                for (j in 0 until genreArray.length()) {
                                    genreList.add(genreArray.getInt(j))
                                }
                            }

                            // Relative image paths are joined to the image host at w500 for
                            // posters and original size for backdrops. A missing path stays an
                            // empty string.
                            val posterUrl =
                                if (poster.isNotEmpty()) "https://image.tmdb.org/t/p/w500$poster" else ""

                            val backdropUrl =
                                if (backdrop.isNotEmpty()) "https://image.tmdb.org/t/p/original$backdrop" else ""

                            list.add(
                                MovieData(
                                    tmdbId = id,
                                    imdbId = "",
                                    title = title,
                                    posterPath = posterUrl,
                                    backdropPath = backdropUrl,
                                    overview = overview,
                                    genreIds = genreList,
                                    isTvSeries = isTvSeries
                                )
                            )
                        }
                    }
                }
                response.close()
            } catch (e: Exception) {
                Log.e("FENRANIX", "Playback Trace: fetchTmdb Error: $endpoint", e)
            }
            // If parsing throws partway through, the items parsed so far are still returned.
            list
        }
    }
}
