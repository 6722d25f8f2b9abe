package com.example.kayaliott.models

data class DevicesResponse(
    val success: Boolean,
    val devices: List<Device>
)

/**
 * A device the account has logged in from; last_login is an ISO-8601 time.
 */
data class Device(
    val device_id: String,
    val device_name: String?,
    val os: String?,
    val app_version: String?,
    val last_login: String?,
    val is_current: Boolean
)
