/*
 * Holds a series episode's identifiers, names and numbers; a WatchProgress entry can carry one in
 * its seriesInfo field.
 */
package com.example.kayaliott.data

data class SeriesInfo(
    val seriesId: String,
    val seriesName: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeName: String
)
