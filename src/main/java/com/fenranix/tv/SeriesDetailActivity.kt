/*
 * Shows a TV series detail screen, starting from the MovieData passed in the launching intent, and
 * lets the user pick a season and an episode to play. onCreate fills the header views, builds the
 * horizontal episode list and then loads the show's details. Those details set the info line and
 * feed the season spinner, whose selection calls fetchEpisodes to refill the episode list. Both
 * requests go through the proxy with a Firebase ID token as bearer and run their blocking network
 * work on the IO dispatcher. allSeasons and episodesJob are the state shared between these steps.
 */
package com.fenranix.tv

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SeriesDetailActivity : FragmentActivity() {

    /**
     * Set only in onCreate; if the extra is missing the activity finishes before any method that
     * reads it runs.
     */
    private lateinit var movie: MovieData
    private lateinit var tvTitle: TextView
    private lateinit var tvInfo: TextView
    private lateinit var tvOverview: TextView
    private lateinit var ivBackdrop: ImageView
    private lateinit var seasonSpinner: Spinner
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var episodeAdapter: ArrayObjectAdapter
    /**
     * Holds the displayable seasons in spinner order, with specials last; cleared and refilled on
     * each successful details load.
     */
    private val allSeasons = mutableListOf<SeasonData>()
    /**
     * The most recent episodes coroutine, kept so the next season selection can cancel it.
     */
    private var episodesJob: Job? = null

    /**
     * Built on first use, which happens inside the IO block of the first request.
     */
    private val client by lazy { OkHttpClient() }
    /**
     * Read once when the activity object is constructed, so later changes to the host setting do
     * not reach this instance.
     */
    private val PROXY_URL = HostSettings.tmdbProxy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail_tv)
        
        // The safe cast gives null both when the extra is absent and when it holds another type;
        // either way the activity finishes and returns, so initViews and the fetches never run.
        val m = intent.getSerializableExtra("MOVIE_DATA") as? MovieData
        if (m != null) {
            movie = m
        } else {
            Log.e("SeriesDetail", "No MOVIE_DATA found in intent, finishing...")
            finish()
            return
        }
        initViews()
        setupEpisodeList()
        fetchSeriesDetails()
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.series_title)
        tvInfo = findViewById(R.id.series_info)
        tvOverview = findViewById(R.id.series_overview)
        ivBackdrop = findViewById(R.id.series_backdrop)
        seasonSpinner = findViewById(R.id.season_spinner)
        rvEpisodes = findViewById(R.id.rv_episodes)
        progressBar = findViewById(R.id.loading_spinner)

        tvTitle.text = movie.title
        tvOverview.text = movie.overview
        
        // Uses the backdrop when it is non-empty and falls back to the poster, e.g. backdropPath
        // "" loads posterPath instead.
        Glide.with(this)
            .load(movie.backdropPath.ifEmpty { movie.posterPath })
            .centerCrop()
            .into(ivBackdrop)
    }

    private fun setupEpisodeList() {
        rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        episodeAdapter = ArrayObjectAdapter(EpisodePresenter())
        val bridgeAdapter = ItemBridgeAdapter(episodeAdapter)
        // The click listener is attached at bind time, so a recycled view gets a fresh listener
        // for its new item.
        bridgeAdapter.setAdapterListener(object : ItemBridgeAdapter.AdapterListener() {
            override fun onBind(itemViewHolder: ItemBridgeAdapter.ViewHolder?) {
                itemViewHolder?.itemView?.setOnClickListener {
                    // The item is read when the click happens, so it is the episode currently
                    // bound to that view.
                    val episode = itemViewHolder.item as EpisodeData
                    // For series, TMDB_ID is the show ID
                    val intent = Intent(this@SeriesDetailActivity, PlayerActivity::class.java).apply {
                        putExtra("TMDB_ID", movie.tmdbId)
                        putExtra("TITLE", movie.title)
                        // Season and episode come from the clicked EpisodeData, while the id and
                        // title are the show's.
                        putExtra("SEASON", episode.seasonNumber)
                        putExtra("EPISODE", episode.episodeNumber)
                        putExtra("IS_TV", true)
                    }
                    startActivity(intent)
                }
            }
        })
        rvEpisodes.adapter = bridgeAdapter
    }

    private fun fetchSeriesDetails() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // getIdToken(false) reuses a cached token unless it has expired; with no signed-in
                // user the token is null, nothing is requested, and finally still hides the
                // loader.
                val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
                if (token != null) {
                    val request = Request.Builder()
                        .url("$PROXY_URL?path=/tv/${movie.tmdbId}")
                        .addHeader("Authorization", "Bearer $token")
                        .build()

                    // execute() and reading the body block, so both run on the IO dispatcher
                    // rather than the main thread.
                    val (response, jsonData) = withContext(Dispatchers.IO) {
                        // Pairs the response with its body text so the status check and parsing
                        // can run back on the main thread, where views are updated.
                        client.newCall(request).execute().let { it to it.body?.string() }
                    }
                    
                    if (response.isSuccessful && jsonData != null) {
                        val json = JSONObject(jsonData)
                        // Takes the part before the first dash, e.g. "2011-04-17" gives "2011"; a
                        // missing date splits to a single empty string, so year stays empty.
                        val year = json.optString("first_air_date", "").split("-").getOrNull(0) ?: ""
                        val genres = mutableListOf<String>()
                        val genresArr = json.optJSONArray("genres")
                        if (genresArr != null) {
                            for (i in 0 until genresArr.length()) {
                                genres.add(genresArr.getJSONObject(i).optString("name"))
                            }
                        }
                        val genreStr = genres.joinToString(", ")
                        // For example "2011 • TV Series • Drama, Action"; with no genres the line
                        // ends in "TV Series • ".
                        tvInfo.text = if (year.isNotEmpty()) "$year • TV Series • $genreStr" else "TV Series • $genreStr"

                        val seasonsArr = json.optJSONArray("seasons")
                        val seasons = mutableListOf<SeasonData>()
                        if (seasonsArr != null) {
                            for (i in 0 until seasonsArr.length()) {
                                val s = seasonsArr.getJSONObject(i)
                                val name = s.optString("name")
                                // optInt returns 0 when the key is missing, so such an entry is
                                // treated as specials and kept only if it reports episodes.
                                val sNum = s.optInt("season_number")
                                val eCount = s.optInt("episode_count")
                                
                                // Skip season 0 (specials) when it has no episodes
                                if (sNum > 0 || (sNum == 0 && eCount > 0)) {
                                    seasons.add(SeasonData(s.optInt("id"), name, sNum, eCount, s.optString("poster_path")))
                                }
                            }
                        }
                        
                        // With no usable seasons the spinner is never set up, so no episode
                        // request is made.
                        if (seasons.isNotEmpty()) {
                            // Season 0 (specials) goes last
                            val sorted = seasons.sortedBy { if (it.seasonNumber == 0) Int.MAX_VALUE else it.seasonNumber }
                            allSeasons.clear()
                            allSeasons.addAll(sorted)
                            setupSeasonDropdown(allSeasons)
                        }
                    }
                    response.close()
                }
            } catch (e: Exception) {
                Log.e("SeriesDetail", "Error fetching details", e)
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun setupSeasonDropdown(seasons: List<SeasonData>) {
        Log.d("SeriesDetail", "Setting up dropdown with ${seasons.size} seasons")
        
        // Names keep the order of seasons, so a spinner position indexes both lists.
        val seasonNames = seasons.map { it.name }
        val adapter = ArrayAdapter(this, R.layout.spinner_item, seasonNames)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        seasonSpinner.adapter = adapter

        // Spinner also reports its initial selection after the adapter is set, which loads the
        // first season's episodes without user input.
        seasonSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val season = seasons[position]
                Log.d("SeriesDetail", "Season selected: ${season.seasonNumber} (${season.name})")
                fetchEpisodes(season.seasonNumber)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Add focus zoom for D-pad
        seasonSpinner.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
        }
        
        // Gives the spinner initial D-pad focus, which also applies the zoom above.
        seasonSpinner.requestFocus()
    }

    /**
     * Each call replaces the whole episode list with the given season's episodes.
     */
    fun fetchEpisodes(seasonNumber: Int) {
        Log.d("SeriesDetail", "Fetching episodes for season $seasonNumber")
        progressBar.visibility = View.VISIBLE
        // A newer selection cancels the older request, so a late answer can't replace its list.
        episodesJob?.cancel()
        episodesJob = lifecycleScope.launch {
            try {
                // Same token handling as the details request: a null token means no request and
                // only the loader is hidden.
                val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
                if (token != null) {
                    val request = Request.Builder()
                        .url("$PROXY_URL?path=/tv/${movie.tmdbId}/season/$seasonNumber")
                        .addHeader("Authorization", "Bearer $token")
                        .build()

                    val (response, jsonData) = withContext(Dispatchers.IO) {
                        client.newCall(request).execute().let { it to it.body?.string() }
                    }
                    
                    if (response.isSuccessful && jsonData != null) {
                        val episodes = mutableListOf<EpisodeData>()
                        val json = JSONObject(jsonData)
                        val episodesArr = json.optJSONArray("episodes")
                        
                        Log.d("SeriesDetail", "JSON Episodes array length: ${episodesArr?.length() ?: 0}")
                        
                        if (episodesArr != null) {
                            for (i in 0 until episodesArr.length()) {
                                val e = episodesArr.getJSONObject(i)
                                episodes.add(EpisodeData(
                                    e.optInt("id"),
                                    e.optString("name"),
                                    e.optString("overview"),
                                    e.optString("still_path"),
                                    e.optInt("episode_number"),
                                    seasonNumber,
                                    e.optInt("runtime")
                                ))
                            }
                        }
                        
                        // Cleared only after a successful response, so a failed request leaves the
                        // previous season's episodes showing.
                        episodeAdapter.clear()
                        if (episodes.isNotEmpty()) {
                            Log.d("SeriesDetail", "Adding ${episodes.size} episodes to adapter")
                            // Inserts at index 0 of the just-cleared adapter, so the list keeps
                            // the order of the JSON array.
                            episodeAdapter.addAll(0, episodes)
                        } else {
                            Log.w("SeriesDetail", "No episodes found in JSON")
                        }
                    }
                    response.close()
                }
            } catch (e: Exception) {
                Log.e("SeriesDetail", "Error fetching episodes", e)
            } finally {
                // A cancelled request leaves the loader to the one that replaced it.
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }
}
