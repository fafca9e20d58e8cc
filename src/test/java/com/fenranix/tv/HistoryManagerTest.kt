/*
 * Checks HistoryManager's stored play history. The history is newest first, holds no repeated ids
 * and is capped at twenty entries. The tests also cover how reading treats a malformed entry and
 * stored text that is not JSON at all.
 */
package com.fenranix.tv

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Even ids become series; every field is derived from the id, so two films are equal exactly
     * when their ids are.
     */
    private fun movie(id: Int) = MovieData("$id", "tt$id", "Film $id", "/p$id.jpg", "", "", listOf(28, 12), id % 2 == 0)

    @Test
    fun newestFirstWithoutDuplicatesAndAtMostTwenty() {
        (1..22).forEach { HistoryManager.saveLastPlayed(context, movie(it)) }
        // Replaying film 10 moves it to the front instead of adding a second entry.
        HistoryManager.saveLastPlayed(context, movie(10))

        val history = HistoryManager.getRecentHistory(context)
        // Expected order: 10 first, then 22 down to 11 without 10 (12 films), then 9 down to 3 (7
        // films), twenty in all, so films 1 and 2 fell off the end.
        assertEquals(listOf(10, 22, 21, 20) + (19 downTo 11) + (9 downTo 3), history.map { it.tmdbId.toInt() })
        assertEquals(movie(10), HistoryManager.getLastPlayed(context))
    }

    @Test
    fun anUnreadableEntryDropsItAndTheRest() {
        // Entry 2 has no title, so reading keeps only entry 1 and drops 2 and 3; the missing imdb
        // id, backdrop, overview and genres of entry 1 default to empty, and isTvSeries to false.
        context.getSharedPreferences("playback_history", Context.MODE_PRIVATE).edit().putString("history_list",
            """[{"tmdbId":"1","title":"One","posterPath":"/1.jpg"},{"tmdbId":"2"},{"tmdbId":"3","title":"Three","posterPath":""}]""").commit()
        assertEquals(listOf(MovieData("1", "", "One", "/1.jpg", "", "", emptyList(), false)), HistoryManager.getRecentHistory(context))

        // Text that is not JSON gives no last-played film rather than an exception.
        context.getSharedPreferences("playback_history", Context.MODE_PRIVATE).edit().putString("history_list", "not json").commit()
        assertEquals(null, HistoryManager.getLastPlayed(context))
    }
}
