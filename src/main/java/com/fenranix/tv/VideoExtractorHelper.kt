/*
 * Finds a media stream URL by loading an embed page in an off-screen WebView and watching the
 * network requests it makes. extractStreamUrl posts loadStreamPage to the main looper and then
 * suspends on a CompletableDeferred that it shares with the WebView callbacks. The first
 * intercepted request that looks like a stream completes it with that URL, while a timeout or a
 * setup exception yields null. Ad-like and static-asset requests get an empty body, and injected
 * scripts click play controls so the player requests its playlist. Completing the deferred, by
 * whatever path, schedules the WebView's teardown.
 */
package com.fenranix.tv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

object VideoExtractorHelper {
    private const val TAG = "FENRANIX"

    /**
     * These are substrings, not suffixes: a lowercased URL containing any of them counts as a
     * stream unless it also contains "analytics" or "favicon", so ".../cdn/master/seg1.ts" matches
     * on "master".
     */
    private val STREAM_PATTERNS = listOf(
        ".m3u8", ".m3u", "playlist", "master", "manifest", 
        ".mpd", "index.m3u8", "/hls/", "/v/stream"
    )

    /**
     * Matched as substrings of the whole lowercased URL, not only the host, so entries like
     * "image" or "css" block any URL with those letters anywhere, such as ".../images/a.png"; URLs
     * containing ".m3u8" or ".mpd" are exempt.
     */
    private val AD_HOSTS = listOf(
        "doubleclick.net", "google-analytics.com", "googlesyndication.com",
        "popads.net", "propellerads.com", "exoclick.com", "a.bestcontentfood.top",
        "onclickpredictiv.com", "doodstream.com/ads", "me.lol", "histats.com",
        "image", "poster", "font", "css"
    )

    /**
     * Extracts the direct stream URL from an embed page.
     */
    suspend fun extractStreamUrl(context: Context, url: String, timeoutMs: Long = 20000): String? {
        val startTime = System.currentTimeMillis()
        Log.d(TAG, "Extraction Trace: START: $url")

        // This is the only channel between the main-thread WebView callbacks and this coroutine;
        // the first complete call wins and later ones are ignored.
        val deferred = CompletableDeferred<String?>()
        val handler = Handler(Looper.getMainLooper())
        
        // A WebView must be created and driven on the main thread, so setup is posted there
        // whatever dispatcher the caller uses.
        handler.post {
            loadStreamPage(context, url, deferred, startTime, handler)
        }

        return try {
            val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
            if (result == null) {
                val elapsed = System.currentTimeMillis() - startTime
                Log.w(TAG, "Extraction Trace: ❌ Timed out after ${elapsed}ms")
            }
            result
        } finally {
            // On timeout or cancellation this completion fires invokeOnCompletion in
            // loadStreamPage, which tears the WebView down; otherwise it would keep loading in the
            // background.
            if (!deferred.isCompleted) deferred.complete(null)
        }
    }

    /**
     * Runs on the main thread; startTime only feeds the elapsed-time logs.
     */
    private fun loadStreamPage(context: Context, url: String, deferred: CompletableDeferred<String?>, startTime: Long, handler: Handler) {
        try {
            val webView = WebView(context)

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36"
                loadsImagesAutomatically = false
                blockNetworkImage = true
                
                // Security: Explicitly restrict to only what's needed for video/JS
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
            }

            // Only an Activity has a content view to attach to; the WebView is added there as a
            // 1x1, transparent, invisible view, and with any other context it stays detached.
            if (context is Activity) {
                val contentView = context.findViewById<ViewGroup>(android.R.id.content)
                webView.layoutParams = ViewGroup.LayoutParams(1, 1)
                webView.alpha = 0f
                webView.visibility = View.INVISIBLE
                contentView.addView(webView)
            }

            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Progress events repeat, so once above 40 the script reruns on every step,
                    // clicking the first match of each selector each time.
                    if (newProgress > 40 && view != null) {
                        view.evaluateJavascript(
                            "(function() { " +
                                "var selectors = ['button', '.play', '#play', '.vjs-big-play-button', '.play-button', '[aria-label=\"Play\"]'];" +
                                "selectors.forEach(function(s) {" +
                                "  var el = document.querySelector(s);" +
                                "  if(el) el.click();" +
                                "});" +
                                "})();", null
                        )
                    }
                }
            }

            webView.webViewClient = object : WebViewClient() {
                // Called on a WebView worker thread rather than main; complete is thread-safe, and
                // the isCompleted check just avoids a second "found" log.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val link = request.url.toString()
                    val lowerLink = link.lowercase(Locale.ROOT)

                    // Block known Ad hosts/types, but never a playlist or manifest that merely contains one of the words
                    if (AD_HOSTS.any { lowerLink.contains(it) } && !lowerLink.contains(".m3u8") && !lowerLink.contains(".mpd")) {
                        // Returning a response instead of null means the request is answered
                        // locally and never reaches the network.
                        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream("".toByteArray()))
                    }

                    // API-like requests load normally without the stream check unless they contain
                    // ".m3u8"; "api/list.json" passes through, "api/x.m3u8" goes on to the check
                    // below.
                    if (lowerLink.contains(".php") || lowerLink.contains(".json") || lowerLink.contains("api/")) {
                        // Allow background API calls but don't treat them as streams unless they look like one
                        if (!lowerLink.contains(".m3u8")) return super.shouldInterceptRequest(view, request)
                    }

                    val isStream = STREAM_PATTERNS.any { lowerLink.contains(it) } && 
                                   !lowerLink.contains("analytics") && 
                                   !lowerLink.contains("favicon")

                    if (isStream) {
                        if (!deferred.isCompleted) {
                            val elapsed = System.currentTimeMillis() - startTime
                            Log.d(TAG, "Extraction Trace: ✅ Stream Found in ${elapsed}ms: $link")
                            deferred.complete(link)
                        }
                    }

                    return super.shouldInterceptRequest(view, request)
                }

                // A second, narrower click attempt once the page finishes, for players whose
                // controls appear late.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    view?.evaluateJavascript(
                        "(function() { var b = document.querySelector('button') || document.querySelector('.play'); if(b) b.click(); })();",
                        null
                    )
                }
            }

            webView.loadUrl(url)

            // The completion handler can run on any thread, so teardown is posted back to main;
            // the WebView is removed from the hierarchy before destroy, which destroy requires.
            deferred.invokeOnCompletion {
                handler.post {
                    try {
                        webView.stopLoading()
                        webView.loadUrl("about:blank")
                        if (context is Activity) {
                            context.findViewById<ViewGroup>(android.R.id.content).removeView(webView)
                        }
                        webView.destroy()
                    } catch (e: Exception) {
                        Log.e(TAG, "WebView cleanup error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Extraction Trace: Error", e)
            // Fails fast with null instead of waiting for the timeout; if the exception came
            // before cleanup was registered, no teardown is scheduled.
            if (!deferred.isCompleted) deferred.complete(null)
        }
    }
}
