/*
 * Fetches subtitle tracks for a title from a proxy endpoint and turns them into Media3 subtitle
 * configurations. fetchSubtitles runs on the IO dispatcher, obtains the signed-in Firebase user's
 * ID token, sends it as a bearer token, and then filters the returned JSON array by language and,
 * for episodes, by season and episode. parseSeasonEpisode reads that season and episode from the
 * display name or the URL. Kept entries get a heuristic score, are sorted, and at most ten are
 * returned.
 */
package com.fenranix.tv

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.Locale
import java.util.concurrent.TimeUnit

object SubtitleFetcher {
    /**
     * One client is shared by every call, and its 15-second connect and read timeouts bound how
     * long a single fetch can block the IO thread.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Season and episode filtering, and the s/e query parameters, apply only when both are set;
     * leaving either at -1 treats the title as a movie. An empty list comes back on a blank id, no
     * user, no token, an HTTP error, an empty body or any caught exception.
     */
    suspend fun fetchSubtitles(imdbId: String, season: Int = -1, episode: Int = -1, language: String = "en"): List<MediaItem.SubtitleConfiguration> = withContext(Dispatchers.IO) {
        val subtitles = mutableListOf<MediaItem.SubtitleConfiguration>()
        if (imdbId.isBlank()) {
            Log.d("FENRANIX", "SubtitleFetcher: skipped, no imdbId provided")
            return@withContext subtitles
        }

        try {
            val currentUser = FirebaseAuth.getInstance().currentUser ?: return@withContext subtitles
            // Passing false lets Firebase return a cached token instead of forcing a refresh.
            val tokenResult = currentUser.getIdToken(false).await()
            val idToken = tokenResult.token ?: return@withContext subtitles

            var urlString = "${HostSettings.subtitlesApi}?id=$imdbId&language=$language"
            if (season != -1 && episode != -1) {
                urlString += "&s=$season&e=$episode"
            }

            val request = Request.Builder()
                .url(urlString)
                .addHeader("Authorization", "Bearer $idToken")
                .get()
                .build()

            // The use block closes the response on every path, including the early return for a
            // non-success status.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("FENRANIX", "Subtitle Proxy: HTTP ${response.code} - ${response.message}")
                    return@withContext subtitles
                }
                
                // A missing or empty body leaves the list empty, and a body that is not a JSON
                // array throws and is caught below.
                val bodyStr = response.body?.string() ?: ""
                if (bodyStr.isNotEmpty()) {
                    val jsonArray = JSONArray(bodyStr)
                    Log.d("FENRANIX", "SubtitleFetcher: got ${jsonArray.length()} result(s)")
                    
                    val scoredSubs = mutableListOf<Pair<MediaItem.SubtitleConfiguration, Int>>()
                    
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val subUrl = jsonObject.optString("url")
                        val subLang = jsonObject.optString("language", language)
                        val displayName = jsonObject.optString("display", subLang.uppercase())
                        
                        // Only entries in the requested language are kept
                        val langLower = subLang.lowercase()
                        // A missing language field falls back to the requested language, so such
                        // entries are kept.
                        if (langLower != language.lowercase()) continue
                        
                        if (!subUrl.isBlank()) {
                            // Only the extension check is lowercased, so "sub.VTT" counts as VTT
                            // while "format=VTT" does not; anything not detected as VTT is
                            // declared SubRip.
                            val isVtt = subUrl.contains("format=vtt") || subUrl.lowercase().endsWith(".vtt")
                            val mimeType = if (isVtt) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP
                            val displayLower = displayName.lowercase()
                            
                            // Example for a request of season 2, episode 5 with display
                            // "show.s02e05.web-dl.sdh" and a .vtt URL: 300 for the exact match, 20
                            // for VTT, 30 for web-dl and -15 for sdh gives 335.
                            var score = 0
                            
                            // Strict Season/Episode Matching
                            if (season != -1 && episode != -1) {
                                // The URL is parsed only when the display name yields no season
                                // and episode.
                                val parsedEp = parseSeasonEpisode(displayLower) ?: parseSeasonEpisode(subUrl.lowercase())
                                if (parsedEp != null) {
                                    if (parsedEp.first == season && parsedEp.second == episode) {
                                        score += 300 // High bonus for exact match
                                    } else {
                                        // It's a subtitle for a DIFFERENT episode! Skip it.
                                        continue
                                    }
                                } else {
                                    // Could not parse season/episode: small bonus, well below an exact match
                                    score += 50
                                }
                            }
                            
                            // Format score
                            if (isVtt) score += 20
                            
                            // Source/Release quality score
                            if (displayLower.contains("official") || displayLower.contains("retail")) score += 50
                            if (displayLower.contains("sync") || displayLower.contains("proper")) score += 40
                            if (displayLower.contains("web-dl") || displayLower.contains("bluray") || displayLower.contains("brrip")) score += 30
                            if (displayLower.contains("sdh") || displayLower.contains("hearing impaired")) score -= 15
                            
                            // Every kept entry carries SELECTION_FLAG_DEFAULT, so the flag does
                            // not single out the best match; list order does.
                            val finalLabel = "VIP - $displayName"
                            val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                                .setMimeType(mimeType)
                                .setLanguage(subLang)
                                .setLabel(finalLabel)
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build()
                            scoredSubs.add(Pair(subtitleConfig, score))
                        }
                    }
                    
                    // Sort by score descending so high scores are processed first
                    scoredSubs.sortByDescending { it.second }
                    
                    // At most ten configurations are returned, highest scores first.
                    subtitles.addAll(scoredSubs.take(10).map { it.first })
                }
            }
        } catch (e: Exception) {
            Log.e("FENRANIX", "SubtitleFetcher: fetch failed - ${e.message}", e)
        }
        subtitles
    }

    /**
     * Returns the first match of the s/e pattern, and tries the NxM pattern only when that fails.
     * Examples: "s01.e02" and "1x02" both give (1, 2). A number too large for Int becomes -1,
     * which never equals a requested season or episode, so such an entry is skipped as a different
     * episode.
     */
    private fun parseSeasonEpisode(string: String): Pair<Int, Int>? {
        val lower = string.lowercase(Locale.ROOT)
        // Match s01e01, s1e1, s01 e01, s01.e01
        val regex1 = Regex("s(\\d+)[.\\s]?e(\\d+)")
        val match1 = regex1.find(lower)
        if (match1 != null) {
            val s = match1.groupValues[1].toIntOrNull() ?: -1
            val e = match1.groupValues[2].toIntOrNull() ?: -1
            return Pair(s, e)
        }
        
        // Match 1x01
        val regex2 = Regex("(\\d+)x(\\d+)")
        val match2 = regex2.find(lower)
        if (match2 != null) {
            val s = match2.groupValues[1].toIntOrNull() ?: -1
            val e = match2.groupValues[2].toIntOrNull() ?: -1
            return Pair(s, e)
        }
        
        return null
    }
}
