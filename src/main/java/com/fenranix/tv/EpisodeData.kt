package com.fenranix.tv

import java.io.Serializable

/**
 * Data class representing a single TV series episode
 */
data class EpisodeData(
    val id: Int,
    val name: String,
    val overview: String,
    val stillPath: String?,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val runtime: Int
) : Serializable
