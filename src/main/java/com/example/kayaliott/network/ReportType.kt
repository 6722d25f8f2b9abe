package com.example.kayaliott.network

/**
 * The problems a viewer can report from the report dialog. [label] is what the dialog shows,
 * [apiValue] is the `report_type` sent to the server.
 */
enum class ReportType(val label: String, val apiValue: String) {
    NO_VIDEO("No Video", "no_video"),
    NO_AUDIO("No Audio", "no_audio"),
    BUFFERING("Buffering / Freezing", "buffering"),
    POOR_QUALITY("Poor Quality", "poor_quality"),
    WRONG_CONTENT("Wrong Content", "wrong_content"),
    AUDIO_SYNC("Audio Out of Sync", "audio_sync"),
    OTHER("Other Problem", "other")
}
