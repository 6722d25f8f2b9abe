package com.example.kayaliott.models

data class LoginHistoryResponse(
    val success: Boolean,
    val history: List<LoginHistoryEntry>
)

/**
 * One login; login_time is an ISO-8601 time.
 */
data class LoginHistoryEntry(
    val device_id: String?,
    val model: String?,
    val login_time: String?,
    val success: Boolean
)
