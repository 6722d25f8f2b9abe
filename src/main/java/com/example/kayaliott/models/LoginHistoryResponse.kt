package com.example.kayaliott.models

data class LoginHistoryResponse(
    val success: Boolean,
    val history: List<LoginHistoryEntry>
)

/**
 * One login attempt, newest first in the list; login_time is an ISO-8601 time.
 */
data class LoginHistoryEntry(
    val device_id: String?,
    val device_name: String?,
    val ip_address: String?,
    val login_time: String?,
    val success: Boolean
)
