package com.fenranix.tv

import java.io.Serializable

/**
 * Data class representing a film or TV series from TMDB
 */
data class MovieData(
    val tmdbId: String,
    val imdbId: String,
    val title: String,
    val posterPath: String,
    val backdropPath: String,
    val overview: String,
    val genreIds: List<Int>,
    val isTvSeries: Boolean
) : Serializable
