/*
 * Wraps one episode and a selection callback as a no-argument function that passes that episode to
 * the callback when invoked.
 */
package com.example.kayaliott.ui.components

import com.example.kayaliott.models.GeoEpisode

class EpisodeClickAction(
    private val onEpisodeSelected: (GeoEpisode) -> Unit,
    private val episode: GeoEpisode
) : () -> Unit {
    override fun invoke() {
        onEpisodeSelected(episode)
    }
}
