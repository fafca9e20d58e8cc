/*
 * Keeps a most-recent-first list of up to 20 played items as one JSON string in private
 * SharedPreferences. Each save reads the whole list back, moves the item to the front and rewrites
 * the list, and getLastPlayed simply takes the head of that same list.
 */
package com.fenranix.tv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object HistoryManager {

    private const val PREF_NAME = "playback_history"
    private const val KEY_HISTORY = "history_list"
    private const val MAX_HISTORY = 20

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun saveLastPlayed(context: Context, movie: MovieData) {
        val list = getRecentHistory(context).toMutableList()
        // Remove existing entry to move to top
        list.removeAll { it.tmdbId == movie.tmdbId }
        list.add(0, movie)
        // With 20 stored items a new one makes 21, and take drops the oldest.
        saveHistoryList(context, list.take(MAX_HISTORY))
    }

    private fun saveHistoryList(context: Context, list: List<MovieData>) {
        val array = JSONArray()
        list.forEach { movie ->
            val obj = JSONObject().apply {
                put("tmdbId", movie.tmdbId)
                put("imdbId", movie.imdbId)
                put("title", movie.title)
                put("posterPath", movie.posterPath)
                put("backdropPath", movie.backdropPath)
                put("overview", movie.overview)
                put("genreIds", JSONArray(movie.genreIds))
                put("isTvSeries", movie.isTvSeries)
            }
            array.put(obj)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate read already sees the new list.
        getPrefs(context).edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    fun getRecentHistory(context: Context): List<MovieData> {
        val list = mutableListOf<MovieData>()
        // When no string has been stored yet, this returns an empty list.
        val jsonString = getPrefs(context).getString(KEY_HISTORY, null) ?: return list
        try {
            val array = JSONArray(jsonString)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val genresArray = obj.optJSONArray("genreIds")
                val genreIds = mutableListOf<Int>()
                if (genresArray != null) {
                    for (j in 0 until genresArray.length()) {
                        genreIds.add(genresArray.getInt(j))
                    }
                }
                // tmdbId, title and posterPath use getString, so a missing one throws, while the
                // other fields fall back to empty text, no genres or false.
                list.add(MovieData(
                    tmdbId = obj.getString("tmdbId"),
                    imdbId = obj.optString("imdbId", ""),
                    title = obj.getString("title"),
                    posterPath = obj.getString("posterPath"),
                    backdropPath = obj.optString("backdropPath", ""),
                    overview = obj.optString("overview", ""),
                    genreIds = genreIds,
                    isTvSeries = obj.optBoolean("isTvSeries", false)
                ))
            }
        } catch (e: Exception) {
            // Any parse error ends the loop, so the returned list holds only the entries read
            // before the bad one.
            Log.e("HistoryManager", "Error parsing history", e)
        }
        return list
    }

    fun getLastPlayed(context: Context): MovieData? {
        return getRecentHistory(context).firstOrNull()
    }
}
