package com.example.kayaliott.ui.components

// Class for callback when season is selected
class SeasonSelectedCallback(
    private val onSeasonSelected: (Int) -> Unit,
    private val seasonNumber: Int
) : () -> Unit {
    /**
     * The season number is captured at construction, so every call passes that same value.
     */
    override fun invoke() {
        onSeasonSelected(seasonNumber)
    }
}
