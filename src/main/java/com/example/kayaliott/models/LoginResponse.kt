package com.example.kayaliott.models

/**
 * What login() hands to its caller: the tokens and four fields of the user.
 */
data class LoginResponse(
    val success: Boolean,
    val access_token: String?,
    val refresh_token: String?,
    val expires_in: Int?,
    val token_type: String?,
    val user: User?,
    val error: String?
)
