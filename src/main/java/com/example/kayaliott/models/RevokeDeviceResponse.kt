/*
 * Reply to revoking a device: a success flag and a message text.
 */
package com.example.kayaliott.models

data class RevokeDeviceResponse(
    val success: Boolean,
    val message: String?
)
