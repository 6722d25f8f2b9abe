/*
 * Token refresh reply: new tokens, their lifetime, or an error.
 */
package com.example.kayaliott.models

data class RefreshTokenResponse(
    val success: Boolean,
    val access_token: String?,
    val refresh_token: String?,
    val expires_in: Int?,
    val error: String?
)
