/*
 * Plays titles through PlayerActivity and VideoExtractorHelper against the test server, with a
 * premium user. A hidden WebView loads the embed page, and its request interception blocks ads and
 * picks out the stream. The player then gets that stream along with subtitles. The tests act out
 * both sides themselves: pageAsksFor feeds requests to the WebViewClient, and report calls the
 * activity's own Player.Listener directly. With those they check the overlay, the timeouts, and
 * the speed, subtitle and quality dialogs.
 */
package com.fenranix.tv

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.fenranix.tv.stubs.StandInServer
import java.time.Duration
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = server()
        // Every test plays as a premium user bound to this device.
        signInNewUser().set(mapOf("tv_device" to deviceId(), "is_premium" to true))
    }

    /**
     * Only the URL matters to the client; the other members return fixed values.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The extractor's WebView is added directly to the content root; this finds it, or null once
     * it has been removed.
     */
    private fun webView(activity: Activity): WebView? = activity.findViewById<ViewGroup>(android.R.id.content).let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().firstOrNull()
    }

    /** Plays the embed page's part: once the page is loading, it asks for an ad, a script and its stream. */
    private fun pageAsksFor(activity: Activity, stream: String): String {
        waitUntil { webView(activity) != null }
        val web = webView(activity)!!
        val client = shadowOf(web).webViewClient
        // The page URL is read before the stream request, because a stream ends extraction and the
        // WebView is then removed and destroyed.
        client.shouldInterceptRequest(web, request("https://a.bestcontentfood.top/pop.js"))
        client.shouldInterceptRequest(web, request("${server.baseUrl}/embed/player.js"))
        val page = shadowOf(web).lastLoadedUrl
        client.shouldInterceptRequest(web, request(stream))
        idle()
        return page
    }

    private fun play(vararg extras: Pair<String, Any>): Pair<PlayerActivity, Player> {
        val intent = Intent()
        // Each extra is put with its own type, so the activity's typed getters (int, boolean,
        // string) find it.
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        return activity to activity.findViewById<PlayerView>(R.id.playerView).player!!
    }

    /** Plays the player's part: reports a playback state to the app's own listener. */
    private fun report(player: Player, state: Int) {
        (field(field(player, "listeners"), "listeners") as Iterable<*>).map { field(it!!, "listener") as Player.Listener }
            .filter { it.javaClass.name.startsWith(PlayerActivity::class.java.name) }
            .forEach { it.onPlaybackStateChanged(state) }
        idle()
    }

    /** A private field of a library object, read where the library offers no getter. */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    private fun labels(player: Player) = player.currentMediaItem?.localConfiguration?.subtitleConfigurations?.map { it.label } ?: emptyList()
    private fun overlay(activity: Activity) = activity.findViewById<View>(R.id.statusOverlay).visibility
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the item at index which in the latest dialog's list, then lets its handler run.
     */
    private fun choose(which: Int) { dialog().listView.performItemClick(null, which, which.toLong()); idle() }
    private fun items() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    @Test
    fun extractionTakesTheFirstStreamBlocksAdsAndCleansUp() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val embed = "${server.baseUrl}/embed/movie/tt0000101"
        // LoginActivity only hosts the WebView here; the extractor waits at most 5000 ms for a
        // stream.
        val result = activity.lifecycleScope.async { VideoExtractorHelper.extractStreamUrl(activity, embed, 5000) }
        idle()
        val web = webView(activity)!!
        val client = shadowOf(web).webViewClient
        assertEquals(embed, shadowOf(web).lastLoadedUrl)
        // The WebView is laid out one pixel wide, so it exists without being seen.
        assertEquals(1, web.layoutParams.width)

        // An ad request is answered with an empty body, which blocks it.
        assertEquals(0, client.shouldInterceptRequest(web, request("https://a.bestcontentfood.top/pop.js"))!!.data.available())
        // Null lets the WebView load the request itself.
        assertNull(client.shouldInterceptRequest(web, request("${server.baseUrl}/api/sources.json")))
        // Neither an m3u8 under analytics nor a favicon counts as the stream, so the result is
        // still pending.
        client.shouldInterceptRequest(web, request("${server.baseUrl}/analytics/master.m3u8"))
        client.shouldInterceptRequest(web, request("${server.baseUrl}/favicon.ico"))
        assertFalse(result.isCompleted)
        // The first stream URL wins; the one after it is ignored.
        client.shouldInterceptRequest(web, request("${server.baseUrl}/stream/tt0000101/master.m3u8"))
        client.shouldInterceptRequest(web, request("${server.baseUrl}/stream/other/master.m3u8"))
        idle()
        assertEquals("${server.baseUrl}/stream/tt0000101/master.m3u8", result.getCompleted())
        // On success the WebView is removed from the screen and destroyed.
        assertNull(webView(activity))
        assertTrue(shadowOf(web).wasDestroyCalled())

        // With a 1000 ms limit and no stream, after two seconds the result is null and the WebView
        // is cleaned up all the same.
        val none = activity.lifecycleScope.async { VideoExtractorHelper.extractStreamUrl(activity, embed, 1000) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(none.getCompleted())
        assertNull(webView(activity))
    }

    @Test
    fun aFilmWithoutImdbIdIsLookedUpPlayedAsHlsAndGetsSubtitles() {
        // With only a TMDB id, the activity looks up the imdb id and builds the embed URL from it,
        // tt0000101 here.
        val (activity, player) = play("TMDB_ID" to "101", "TITLE" to "Skyline Heist")
        val stream = "${server.baseUrl}/stream/tt0000101/master.m3u8"
        assertEquals("${server.baseUrl}/embed/movie/tt0000101", pageAsksFor(activity, stream))
        waitUntil { labels(player).isNotEmpty() }

        val item = player.currentMediaItem!!.localConfiguration!!
        assertEquals(stream, item.uri.toString())
        // An m3u8 stream is played as HLS.
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        assertTrue(player.playWhenReady)
        // Subtitle labels come prefixed with "VIP - ", in the order the server lists them.
        assertEquals(listOf("VIP - English Official WEB-DL", "VIP - English", "VIP - English SDH"), labels(player))
        // The overlay stays up until the player reports READY.
        assertEquals(View.VISIBLE, overlay(activity))
        report(player, Player.STATE_READY)
        assertEquals(View.GONE, overlay(activity))
    }

    @Test
    fun anEpisodePlaysItsSeasonAndEpisodeWithMatchingSubtitles() {
        val (activity, player) = play("TMDB_ID" to "201", "SEASON" to 1, "EPISODE" to 2, "IS_TV" to true)
        // An episode's embed URL is the TMDB id followed by the season and the episode.
        assertEquals("${server.baseUrl}/embed/tv/201/1/2", pageAsksFor(activity, "${server.baseUrl}/stream/tv201-s1e2/master.m3u8"))
        waitUntil { labels(player).isNotEmpty() }
        assertEquals(listOf("VIP - Harbor.Lights.S01E02.English", "VIP - Harbor Lights English"), labels(player))
        // The subtitle request uses the imdb id together with the season and the episode.
        assertTrue(server.requests.contains("/subs?id=tt0000201&language=en&s=1&e=2"))
    }

    @Test
    fun noIdsNoStreamAndNothingReadyEndThePlayer() {
        // With no ids the activity finishes at once.
        assertTrue(play().first.isFinishing)

        val (lost, _) = play("TMDB_ID" to "999", "IMDB_ID" to "tt9999999")
        // For id 999 no stream appears, so after 21 seconds the source error ends the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals("Source error. Try again later.", ShadowToast.getTextOfLatestToast())
        assertTrue(lost.isFinishing)

        val (waiting, _) = play("TMDB_ID" to "102", "IMDB_ID" to "tt0000102")
        // The player is given a stream but is never reported READY: after 30 seconds it shows the
        // status and hides the spinner, and it finishes 3 seconds later.
        pageAsksFor(waiting, "${server.baseUrl}/stream/none/manifest.mpd")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("Source is not available yet", waiting.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.loadingSpinner).visibility)
        assertFalse(waiting.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(waiting.isFinishing)
    }

    @Test
    fun speedSubtitleAndQualityDialogs() {
        val (activity, player) = play("TMDB_ID" to "102", "IMDB_ID" to "tt0000102")
        pageAsksFor(activity, "${server.baseUrl}/stream/tt0000102/master.m3u8")
        // Waits for video tracks so the quality dialog has heights to offer.
        waitUntil { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO } }
        report(player, Player.STATE_READY)
        val view = activity.findViewById<PlayerView>(R.id.playerView)

        view.findViewById<View>(R.id.btn_speed).performClick()
        // Item 3 of the speed list is 1.5x.
        choose(3)
        assertEquals(1.5f, player.playbackParameters.speed)

        view.findViewById<View>(R.id.btn_subtitle).performClick()
        // The subtitle button opens a menu; item 0 leads to the track list, Off and English, and
        // choosing English enables text tracks.
        choose(0)
        assertEquals(listOf("Off", "English"), items())
        choose(1)
        assertFalse(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        view.findViewById<View>(R.id.btn_subtitle).performClick()
        // Menu item 1 and then size item 2 set a 32sp default text size.
        choose(1)
        choose(2)
        val subtitles = view.subtitleView!!
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32f, activity.resources.displayMetrics), field(subtitles, "defaultTextSize"))
        view.findViewById<View>(R.id.btn_subtitle).performClick()
        // Menu item 2 and then colour item 1 make the text yellow.
        choose(2)
        choose(1)
        assertEquals(0xFFFFFF00.toInt(), (field(subtitles, "style") as CaptionStyleCompat).foregroundColor)

        view.findViewById<View>(R.id.btn_quality).performClick()
        // Auto comes first and then one entry per height; choosing 720p puts a single override on
        // the video track group.
        assertEquals(listOf("Auto (Always HD)", "720p (HD)", "1080p (Full HD)"), items())
        choose(1)
        assertEquals(720, player.trackSelectionParameters.overrides.values.single { it.type == C.TRACK_TYPE_VIDEO }.mediaTrackGroup.getFormat(0).height)

        val (bare, barePlayer) = play("TMDB_ID" to "103", "IMDB_ID" to "tt0000103")
        pageAsksFor(bare, "${server.baseUrl}/stream/none/manifest.mpd")
        // An mpd stream is played as DASH.
        assertEquals(MimeTypes.APPLICATION_MPD, barePlayer.currentMediaItem!!.localConfiguration!!.mimeType)
        report(barePlayer, Player.STATE_READY)
        bare.findViewById<View>(R.id.btn_subtitle).performClick()
        choose(0)
        // A stream without subtitle or quality choices gets a toast instead of a dialog.
        assertEquals("No subtitles available", ShadowToast.getTextOfLatestToast())
        bare.findViewById<View>(R.id.btn_quality).performClick()
        assertEquals("Quality selection not available", ShadowToast.getTextOfLatestToast())
    }
}
