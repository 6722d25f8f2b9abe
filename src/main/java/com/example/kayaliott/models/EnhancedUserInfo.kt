package com.example.kayaliott.models

/**
 * expiry_date is a Unix time in seconds, as text.
 */
data class EnhancedUserInfo(
    val username: String?,
    val `package`: String?,
    val expiry_date: String?,
    val max_connections: Int?,
    val subscription_days_remaining: Int?
)
