/*
 * Plays a movie or TV episode with Media3 ExoPlayer. onCreate builds the player, shows a loading
 * overlay with a 30-second give-up timer, starts watching the signed-in user's Firestore document,
 * then passes the TMDB/IMDb ids from the intent to loadMovie. loadMovie turns an embed page URL
 * into a stream URL through VideoExtractorHelper and starts playback without subtitles. Subtitles
 * from SubtitleFetcher are added to the same media item later. A player listener ties the overlay
 * and timer to playback state, and once the stream is ready it wires the quality, subtitle and
 * speed buttons to dialogs that change track selection or subtitle style.
 */
package com.fenranix.tv

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    /**
     * Created in setupPlayer, which must run before anything touches it, including onDestroy after
     * an early finish().
     */
    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    /**
     * Held as a field so its parameters, including text tracks starting disabled, are the player's
     * initial track selection parameters.
     */
    private lateinit var trackSelector: DefaultTrackSelector

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Live Firestore listener on the user's document; removed in onDestroy.
     */
    private var statusListener: ListenerRegistration? = null
    /**
     * The 30-second give-up timer from startLoadingSession; cancelled once playback first reaches
     * READY or the activity is destroyed.
     */
    private var countdownJob: Job? = null
    /**
     * Pending delayed "show buffering overlay" coroutine; every playback state change cancels it,
     * so buffering shorter than 500 ms never shows the overlay.
     */
    private var bufferingJob: Job? = null
    /**
     * Becomes true the first time playback reaches READY. It stops the give-up timer from closing
     * the screen and switches the overlay text from the loading message to "Buffering...".
     */
    private var isCountdownFinished = false

    /**
     * Current subtitle size in sp; 24 matches the "Normal" entry in showSubtitleSizeDialog.
     */
    private var subtitleSizeSp = 24f
    /**
     * Current subtitle text color; read by applySubtitleStyle and changed only by
     * showSubtitleColorDialog.
     */
    private var subtitleColor = Color.WHITE

    // Movie embed template; {imdbId} is replaced with the IMDb id
    private val PRIMARY_SOURCE = "${HostSettings.embed}/movie/{imdbId}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.playerView)

        // Order matters: the player exists before the overlay timer, the subscription listener
        // (whose logout stops the player) and loadMovie use it.
        setupPlayer()
        startLoadingSession()
        startMonitoringSubscription()

        // Either id is enough to load. Missing extras become empty strings, and season and episode
        // default to 1.
        val tmdbId = intent.getStringExtra("TMDB_ID") ?: ""
        val imdbIdFromIntent = intent.getStringExtra("IMDB_ID") ?: ""
        val isTv = intent.getBooleanExtra("IS_TV", false)
        val season = intent.getIntExtra("SEASON", 1)
        val episode = intent.getIntExtra("EPISODE", 1)

        if (tmdbId.isNotEmpty() || imdbIdFromIntent.isNotEmpty()) {
            loadMovie(tmdbId, imdbIdFromIntent, isTv, season, episode)
        } else {
            Log.e("FENRANIX", "Error: No Movie ID found")
            // Finishing here still reaches onDestroy, which releases the player already built
            // above.
            finish()
        }
    }

    @OptIn(UnstableApi::class)
    private fun setupPlayer() {
        // Text tracks start disabled, so no subtitles show until the user picks one. The maximum
        // video size is unbounded, so resolution is not capped by default.
        trackSelector = DefaultTrackSelector(this).apply {
            setParameters(buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
            )
        }

        // Arguments are min buffer 32 s, max buffer 64 s, 1.5 s buffered before first playback and
        // 2 s before resuming after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                32_000,
                64_000,
                1_500,
                2_000
            )
            .build()

        // Shared by every stream request. It keeps up to 20 idle connections for 5 minutes, uses
        // short connect/read timeouts, and follows redirects, including HTTP to HTTPS.
        val okHttpClient = OkHttpClient.Builder()
            .connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        // Every media request is sent with a desktop browser user-agent string.
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()

        playerView.player = player
        // Applies the default size and color as soon as the view has a player.
        applySubtitleStyle()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Views are looked up nullably on every callback, so a layout without them leaves
                // the overlay untouched.
                val statusOverlay: View? = findViewById(R.id.statusOverlay)
                val spinner: ProgressBar? = findViewById(R.id.loadingSpinner)
                val statusText: TextView? = findViewById(R.id.statusText)

                // Any new state, including ENDED or IDLE, drops a buffering overlay that has not
                // yet appeared.
                bufferingJob?.cancel()

                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        bufferingJob = lifecycleScope.launch {
                            delay(500)
                            statusOverlay?.visibility = View.VISIBLE
                            spinner?.visibility = View.VISIBLE
                            // Before the first READY, the overlay keeps its initial loading text.
                            if (isCountdownFinished) {
                                statusText?.text = "Buffering..."
                            }
                        }
                    }
                    Player.STATE_READY -> {
                        // Runs on every READY. Click listeners are reassigned each time, replacing
                        // the previous ones.
                        setupAdvancedControls()
                        Log.d("FENRANIX", "Video ready, hiding loading overlay")
                        statusOverlay?.visibility = View.GONE
                        // Only the first READY stops the give-up timer; later READY states just
                        // hide the overlay.
                        if (!isCountdownFinished) {
                            isCountdownFinished = true
                            countdownJob?.cancel()
                        }
                    }
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Only logs; the subtitle menu reads player.currentTracks when opened instead.
                val hasSubtitles = tracks.groups.any { it.type == C.TRACK_TYPE_TEXT }
                if (hasSubtitles) {
                    Log.d("FENRANIX", "Subtitles updated in track list")
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only logs and shows a toast; nothing in this listener re-prepares the player.
                Log.e("FENRANIX", "Player Error: ${error.message}")
                Toast.makeText(this@PlayerActivity, "Playback Error. Retrying...", Toast.LENGTH_SHORT).show()
            }
        })
    }

    @OptIn(UnstableApi::class)
    private fun applySubtitleStyle() {
        // subtitleView is null when the PlayerView layout has no subtitle view; styling is then
        // skipped.
        val subtitleView = playerView.subtitleView
        if (subtitleView != null) {
            // Arguments are text color, transparent background, transparent window, black outline
            // edge and bold typeface.
            val style = CaptionStyleCompat(
                subtitleColor,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                Typeface.DEFAULT_BOLD
            )
            subtitleView.setStyle(style)
            // A fixed sp size is used in place of the view's default caption sizing.
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSizeSp)
            // Keeps subtitles 12% of the view height above the bottom edge.
            subtitleView.setBottomPaddingFraction(0.12f)
        }
    }

    private fun setupAdvancedControls() {
        // Buttons are searched inside playerView, so they must be part of its controller layout.
        // Any that are missing are skipped.
        val btnQuality: ImageButton? = playerView.findViewById(R.id.btn_quality)
        val btnSubtitle: ImageButton? = playerView.findViewById(R.id.btn_subtitle)
        val btnSpeed: ImageButton? = playerView.findViewById(R.id.btn_speed)

        btnQuality?.setOnClickListener { showQualitySelectionDialog() }
        btnSubtitle?.setOnClickListener { showSubtitleMainMenu() }
        btnSpeed?.setOnClickListener { showSpeedSelectionDialog() }
    }

    private fun showSpeedSelectionDialog() {
        val speeds = arrayOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f, 4.0f)
        val speedLabels = arrayOf("0.5x", "1.0x (Normal)", "1.25x", "1.5x", "2.0x", "4.0x")
        val currentSpeed = player.playbackParameters.speed
        // Matching uses exact float equality. A speed not in the list, such as 1.75, highlights
        // index 1 (1.0x).
        val selectedIndex = speeds.indexOfFirst { it == currentSpeed }.let { if (it == -1) 1 else it }

        AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setTitle("Playback Speed")
            .setSingleChoiceItems(speedLabels, selectedIndex) { dialog, which ->
                player.setPlaybackSpeed(speeds[which])
                Toast.makeText(this, "Speed: ${speedLabels[which]}", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .show()
    }

    private fun showSubtitleMainMenu() {
        val options = arrayOf("Select Subtitles", "Text Size", "Text Color")
        AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setTitle("Subtitle Options")
            .setItems(options) { _, which ->
                when (which) {
                    // Item positions must stay in the same order as the options array.
                    0 -> showSubtitleSelectionDialog()
                    1 -> showSubtitleSizeDialog()
                    2 -> showSubtitleColorDialog()
                }
            }
            .show()
    }

    @OptIn(UnstableApi::class)
    private fun showSubtitleSelectionDialog() {
        // Reads the tracks of the current media item. Subtitles injected later appear only after
        // the player reports them.
        val textTracks = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }

        if (textTracks.isEmpty()) {
            Toast.makeText(this, "No subtitles available", Toast.LENGTH_SHORT).show()
            return
        }

        val trackNames = mutableListOf<String>()
        // Index 0 is always "Off", so a track entry at dialog index n maps to overrideList[n - 1].
        trackNames.add("Off")

        val isDisabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        // Subtitles disabled checks "Off". Otherwise -1 leaves no item checked unless the loop
        // finds a selected track.
        var currentTrackIndex = if (isDisabled) 0 else -1
        
        // Pairs of (index into textTracks, track index within that group), in the same order as
        // trackNames after "Off".
        val overrideList = mutableListOf<Pair<Int, Int>>()

        textTracks.forEachIndexed { groupIndex, group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // Unlabeled tracks are numbered by position. The first entry after "Off" becomes
                // "Track 1" when it has no label.
                val name = format.label ?: "Track ${trackNames.size}"
                trackNames.add(name)
                overrideList.add(Pair(groupIndex, i))

                if (group.isTrackSelected(i)) {
                    // If several tracks report selected, the last one wins.
                    currentTrackIndex = trackNames.size - 1
                }
            }
        }

        AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setTitle("Select Subtitles")
            .setSingleChoiceItems(trackNames.toTypedArray(), currentTrackIndex) { d, which ->
                if (which == 0) {
                    // Disabling the text track type hides subtitles without removing any stored
                    // override.
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                    Toast.makeText(this, "Subtitles Off", Toast.LENGTH_SHORT).show()
                } else {
                    // Example: groups with 2 and 1 tracks give Off, A, B, C; choosing index 3
                    // reads overrideList[2] = (1, 0).
                    val (groupIdx, trackIdx) = overrideList[which - 1]
                    val group = textTracks[groupIdx]
                    // Re-enables text and pins the chosen track. setOverrideForType replaces any
                    // earlier text override.
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIdx))
                        .build()
                    Toast.makeText(this, "Selected: ${trackNames[which]}", Toast.LENGTH_SHORT).show()
                }
                d.dismiss()
            }
            .show()
    }

    @OptIn(UnstableApi::class)
    private fun showQualitySelectionDialog() {
        val videoTracks = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }

        if (videoTracks.isEmpty()) {
            Toast.makeText(this, "Quality selection not available", Toast.LENGTH_SHORT).show()
            return
        }

        // Index 0 is Auto; each later entry maps to trackIndices[index - 1].
        val qualities = mutableListOf<String>("Auto (Always HD)")
        val trackIndices = mutableListOf<Pair<Int, Int>>()
        var currentSelectedIndex = 0

        videoTracks.forEachIndexed { groupIndex, group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // Tracks with unknown or zero height are not offered.
                val height = format.height
                if (height > 0) {
                    // Heights fall into buckets: 1088 and 1080 both become "1080p (Full HD)", 720
                    // becomes "720p (HD)", and 360 keeps its own "360p" label.
                    val label = when {
                        height >= 1080 -> "1080p (Full HD)"
                        height >= 720 -> "720p (HD)"
                        height >= 480 -> "480p"
                        else -> "${height}p"
                    }
                    
                    // Only the first track reaching each label is kept. A selected track that
                    // shares a label with an earlier one leaves the highlight on Auto.
                    if (!qualities.contains(label)) {
                        qualities.add(label)
                        trackIndices.add(Pair(groupIndex, i))
                        
                        if (group.isTrackSelected(i)) {
                            currentSelectedIndex = qualities.size - 1
                        }
                    }
                }
            }
        }

        AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setTitle("Video Quality")
            .setSingleChoiceItems(qualities.toTypedArray(), currentSelectedIndex) { d, which ->
                val parametersBuilder = player.trackSelectionParameters.buildUpon()
                
                if (which == 0) {
                    // Auto removes the pinned video track and asks the selector for the highest
                    // bitrate the device supports.
                    parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    parametersBuilder.setForceHighestSupportedBitrate(true)
                    Toast.makeText(this, "Quality: Auto (HD Prioritized)", Toast.LENGTH_SHORT).show()
                } else {
                    val (groupIdx, trackIdx) = trackIndices[which - 1]
                    val group = videoTracks[groupIdx]
                    // Pins one video track, which replaces any earlier video override.
                    parametersBuilder.setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIdx)
                    )
                    Toast.makeText(this, "Selected: ${qualities[which]}", Toast.LENGTH_SHORT).show()
                }
                // Both branches only change the builder; the single assignment here applies the
                // choice.
                player.trackSelectionParameters = parametersBuilder.build()
                d.dismiss()
            }
            .show()
    }

    private fun showSubtitleSizeDialog() {
        val sizes = arrayOf("Size: Small", "Size: Normal", "Size: Large", "Size: Extra Large")
        val values = arrayOf(18f, 24f, 32f, 40f)
        // Exact float match against subtitleSizeSp. An unknown value highlights index 1 (24 sp).
        val currentIndex = values.indexOfFirst { it == subtitleSizeSp }.let { if (it == -1) 1 else it }

        AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setTitle("Text Size")
            .setSingleChoiceItems(sizes, currentIndex) { d, which ->
                subtitleSizeSp = values[which]
                // Re-applies the whole caption style so the new size takes effect immediately.
                applySubtitleStyle()
                Toast.makeText(this, "Size Applied", Toast.LENGTH_SHORT).show()
                d.dismiss()
            }
            .show()
    }

    private fun showSubtitleColorDialog() {
        val colors = arrayOf("Color: White", "Color: Yellow", "Color: Cyan", "Color: Green")
        val values = arrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN)
        // An unknown color highlights White.
        val currentIndex = values.indexOfFirst { it == subtitleColor }.let { if (it == -1) 0 else it }

        AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setTitle("Text Color")
            .setSingleChoiceItems(colors, currentIndex) { d, which ->
                subtitleColor = values[which]
                applySubtitleStyle()
                Toast.makeText(this, "Color Applied", Toast.LENGTH_SHORT).show()
                d.dismiss()
            }
            .show()
    }

    /**
     * The whole body runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     * Work after each await resumes on the main thread, where the player is used.
     */
    private fun loadMovie(tmdbId: String, imdbId: String, isTv: Boolean, season: Int = 1, episode: Int = 1) {
        lifecycleScope.launch {
            // TV builds the embed path from the TMDB id and episode. A movie needs an IMDb id;
            // without one the URL is null until the id is fetched below.
            val streamUrl = if (isTv) {
                "${HostSettings.embed}/tv/$tmdbId/$season/$episode"
            } else if (imdbId.isNotEmpty()) {
                PRIMARY_SOURCE.replace("{imdbId}", imdbId)
            } else {
                null
            }

            val extractionJob = if (streamUrl != null) {
                // Extraction starts right away, in parallel with the IMDb lookup.
                async { VideoExtractorHelper.extractStreamUrl(this@PlayerActivity, streamUrl) }
            } else null

            val imdbIdDeferred = async {
                // Hits the network only when the intent had no IMDb id.
                if (imdbId.isNotEmpty()) imdbId else fetchImdbId(tmdbId, isTv)
            }

            // Waits for the IMDb id, then fetches subtitles on the IO dispatcher. Any exception
            // becomes an empty list, so subtitle problems never block playback.
            val subsJob = async(Dispatchers.IO) {
                try {
                    val id = imdbIdDeferred.await()
                    // A movie without an IMDb id gets no subtitles; TV episodes always pass season
                    // and episode.
                    if (id.isEmpty() && !isTv) emptyList<MediaItem.SubtitleConfiguration>()
                    else if (isTv) SubtitleFetcher.fetchSubtitles(id, season, episode)
                    else SubtitleFetcher.fetchSubtitles(id)
                } catch (e: Exception) { 
                    emptyList<MediaItem.SubtitleConfiguration>() 
                }
            }

            // With no embed URL yet (a movie known only by TMDB id), this waits for the IMDb id
            // and then extracts from the movie template. An empty id gives null.
            val finalStreamUrl = if (extractionJob != null) {
                extractionJob.await()
            } else {
                val id = imdbIdDeferred.await()
                if (id.isNotEmpty()) VideoExtractorHelper.extractStreamUrl(this@PlayerActivity, PRIMARY_SOURCE.replace("{imdbId}", id))
                else null
            }

            if (finalStreamUrl != null) {
                // Start playback immediately with empty subtitles
                playStream(finalStreamUrl, emptyList())
                
                // Inject subtitles in background
                launch {
                    // Waits at most 8 s. On timeout the subtitle result is ignored and playback
                    // continues without subtitles.
                    val subtitles = withTimeoutOrNull(8000) { subsJob.await() } ?: emptyList()
                    if (subtitles.isNotEmpty()) {
                        Log.d("FENRANIX", "Subtitles ready. Injecting ${subtitles.size} tracks...")
                        injectSubtitles(subtitles)
                    }
                }
            } else {
                // Covers both a failed extraction and a movie with no IMDb id.
                Toast.makeText(this@PlayerActivity, "Source error. Try again later.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun injectSubtitles(subtitleConfigs: List<MediaItem.SubtitleConfiguration>) {
        // Nothing to update if the player has no current item.
        val currentMediaItem = player.currentMediaItem ?: return

        // Keeps the item's URI and MIME type and replaces only the subtitle list.
        val updatedMediaItem = currentMediaItem.buildUpon()
            .setSubtitleConfigurations(subtitleConfigs)
            .build()

        // Passing false keeps the current playback position instead of restarting from the
        // beginning.
        player.setMediaItem(updatedMediaItem, false)
    }

    private suspend fun fetchImdbId(tmdbId: String, isTv: Boolean = false): String {
        // Runs on IO because execute() blocks the calling thread.
        return withContext(Dispatchers.IO) {
            try {
                val type = if (isTv) "tv" else "movie"
                val url = "${HostSettings.tmdbApi}/$type/$tmdbId?api_key=YOUR_TMDB_API_KEY&append_to_response=external_ids"
                val request = Request.Builder().url(url).build()
                val response = OkHttpClient().newCall(request).execute()
                val body = response.body?.string()
                val result = if (response.isSuccessful && body != null) {
                    val json = JSONObject(body)
                    val imdb = json.optString("imdb_id", "")
                    // Uses the top-level imdb_id first and falls back to external_ids.imdb_id. An
                    // empty string means not found.
                    if (imdb.isEmpty()) json.optJSONObject("external_ids")?.optString("imdb_id", "") ?: "" else imdb
                } else ""
                response.close()
                // Any exception also yields "", which callers treat as not found.
                result
            } catch (e: Exception) { "" }
        }
    }

    @OptIn(UnstableApi::class)
    private fun playStream(videoUrl: String, subtitleConfigs: List<MediaItem.SubtitleConfiguration>) {
        try {
            // Chosen by substring: ".../manifest.mpd?x=1" is played as DASH, and every other URL
            // is played as HLS.
            val mimeType = if (videoUrl.contains(".mpd")) MimeTypes.APPLICATION_MPD else MimeTypes.APPLICATION_M3U8

            val mediaItem = MediaItem.Builder()
                .setUri(videoUrl)
                .setMimeType(mimeType)
                .setSubtitleConfigurations(subtitleConfigs)
                .build()

            player.setMediaItem(mediaItem)
            player.prepare()
            // Playback starts as soon as enough is buffered.
            player.playWhenReady = true
        } catch (e: Exception) {
            // On failure the overlay shows the error text and a retry button.
            val statusOverlay = findViewById<View?>(R.id.statusOverlay)
            statusOverlay?.visibility = View.VISIBLE
            val spinner = findViewById<ProgressBar?>(R.id.loadingSpinner)
            spinner?.visibility = View.GONE
            val statusText = findViewById<TextView?>(R.id.statusText)
            statusText?.text = "Playback failed: ${e.message}"
            val btn = findViewById<Button?>(R.id.btnRetry)
            btn?.visibility = View.VISIBLE
            // recreate() rebuilds the activity with the same intent, so onCreate runs the whole
            // load again.
            btn?.setOnClickListener { recreate() }
        }
    }

    private fun startMonitoringSubscription() {
        // Without a signed-in user, no listener is attached and nothing is monitored.
        val uid = auth.currentUser?.uid ?: return
        statusListener = db.collection("users").document(uid)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    // A deleted user document signs the user out.
                    if (!snapshot.exists()) { logoutUser(); return@addSnapshotListener }
                    val status = SubscriptionManager.getStatusFromSnapshot(snapshot, this)
                    // Only these two statuses end the session; any other status keeps playing.
                    if (status == SubscriptionManager.SubscriptionStatus.EXPIRED ||
                        status == SubscriptionManager.SubscriptionStatus.DEVICE_LIMIT_REACHED) {
                        logoutUser()
                    }
                }
            }
    }

    /**
     * Shows the loading overlay before any stream work starts.
     */
    private fun startLoadingSession() {
        val statusOverlay = findViewById<View?>(R.id.statusOverlay)
        val statusText = findViewById<TextView?>(R.id.statusText)
        val spinner = findViewById<ProgressBar?>(R.id.loadingSpinner)

        statusOverlay?.visibility = View.VISIBLE
        statusText?.visibility = View.VISIBLE
        spinner?.visibility = View.VISIBLE

        countdownJob = lifecycleScope.launch {
            // Gives playback 30 s to reach READY. After that it shows a message, waits 3 s more
            // and closes the screen.
            delay(30000)
            if (!isCountdownFinished) {
                statusText?.text = "Source is not available yet"
                spinner?.visibility = View.GONE
                delay(3000)
                finish()
            }
        }
    }

    private fun logoutUser() {
        player.stop()
        // Stops playback before signing out, so nothing keeps playing while the login screen
        // opens.
        auth.signOut()
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes this and every other activity from the task, so back
        // cannot return to the player.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Pauses whenever the activity leaves the foreground; nothing resumes playback automatically.
     */
    override fun onPause() { super.onPause(); player.pause() }
    /**
     * Removes the Firestore listener, stops the give-up timer and frees the player's resources.
     */
    override fun onDestroy() { super.onDestroy(); statusListener?.remove(); countdownJob?.cancel(); player.release() }
}
