/*
 * Tests SubtitleFetcher.fetchSubtitles against a private StandInServer built from an edited copy
 * of its catalog. The fetcher must keep only the asked language, cap results at ten and label each
 * entry with a "VIP - " prefix. It must return an empty list for a blank id, for subtitle hosts
 * that give nothing usable, and when no user is signed in.
 */
package com.fenranix.tv

import com.fenranix.tv.stubs.StandInServer
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleFetcherTest {
    private fun fetch(imdbId: String, language: String = "en") = runBlocking { SubtitleFetcher.fetchSubtitles(imdbId, language = language) }

    @Test
    fun keepsTheAskedLanguageAtMostTenAndNoneWithoutIdUserOrAGoodAnswer() {
        val catalog = StandInServer.loadCatalog()
        val many = JSONArray()
        (1..12).forEach { many.put(JSONObject().put("url", "/files/$it.srt").put("language", "en").put("display", "Release $it")) }
        catalog.getJSONObject("subtitles").put("tt0000106", many)
        StandInServer(catalog).use { server ->
            pointHostsAt(server)
            signInNewUser()
            assertEquals((1..10).map { "VIP - Release $it" }, fetch("tt0000106").map { it.label })
            assertEquals(listOf("VIP - Fran\u00e7ais"), fetch("tt0000101", "fr").map { it.label })
            assertTrue(fetch("").isEmpty())

            // Two bad hosts: a path the server does not serve, and one of its movie API paths.
            // Both must give an empty list.
            HostSettings.subtitlesApi = "${server.baseUrl}/missing"
            assertTrue(fetch("tt0000106").isEmpty())
            HostSettings.subtitlesApi = "${server.baseUrl}/3/movie/106"
            assertTrue(fetch("tt0000106").isEmpty())

            pointHostsAt(server)
            FirebaseAuth.getInstance().signOut()
            // This baseline count shows that a signed-out fetch sends no request at all.
            val asked = server.requests.size
            assertTrue(fetch("tt0000106").isEmpty())
            assertEquals(asked, server.requests.size)
        }
    }
}
