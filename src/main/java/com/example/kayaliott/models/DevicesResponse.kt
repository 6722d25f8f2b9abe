package com.example.kayaliott.models

data class DevicesResponse(
    val success: Boolean,
    val devices: List<Device>
)

/**
 * A device the account has logged in from; last_seen is an ISO-8601 time.
 */
data class Device(
    val device_id: String,
    val model: String?,
    val last_seen: String?,
    val is_current: Boolean
)
