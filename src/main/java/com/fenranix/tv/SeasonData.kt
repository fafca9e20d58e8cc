package com.fenranix.tv

import java.io.Serializable

/**
 * Data class representing a single TV series season
 */
data class SeasonData(
    val id: Int,
    val name: String,
    val seasonNumber: Int,
    val episodeCount: Int,
    val posterPath: String?
) : Serializable
