// Stand-in for androidx.media3.common Tracks, TrackGroup, Format, TrackSelectionOverride and TrackSelectionParameters
// (media3 is served, but its ExoPlayer decodes with the device's MediaCodec, which the Robolectric host lacks; the
// media3 types the app hands the player stand in with it): the tracks a player offers and how the app picks one of
// them.
package androidx.media3.common

/** One track's description. */
class Format(val id: String?, val label: String?, val language: String?)

/** Tracks of one [type] (a C.TRACK_TYPE_ constant) that carry the same content in different forms. */
class TrackGroup(val type: Int, vararg formats: Format) {
    private val formats = formats.toList()
    val length: Int get() = formats.size

    fun getFormat(index: Int): Format = formats[index]
}

/** The player's current track groups, each with the tracks selected in it. */
class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val trackSelected: BooleanArray) {
        val type: Int get() = mediaTrackGroup.type
        val length: Int get() = mediaTrackGroup.length

        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)

        fun isTrackSelected(trackIndex: Int): Boolean = trackSelected[trackIndex]
    }

    companion object {
        val EMPTY = Tracks(emptyList())
    }
}

/** Selects track [trackIndex] of [mediaTrackGroup] in place of the player's own choice. */
class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

/** The overrides in force, at most one per track type. */
class TrackSelectionParameters(val overrides: Map<Int, TrackSelectionOverride> = emptyMap()) {
    fun buildUpon(): Builder = Builder(overrides)

    class Builder(overrides: Map<Int, TrackSelectionOverride>) {
        private val overrides = overrides.toMutableMap()

        /** Replaces any override for the same track type. */
        fun setOverrideForType(override: TrackSelectionOverride): Builder =
            apply { overrides[override.mediaTrackGroup.type] = override }

        fun build(): TrackSelectionParameters = TrackSelectionParameters(overrides.toMap())
    }
}
