/*
 * Login reply: the tokens with their lifetime and type, the user, or an error text.
 */
package com.example.kayaliott.models

data class EnhancedLoginResponse(
    val success: Boolean,
    val access_token: String?,
    val refresh_token: String?,
    val expires_in: Int?,
    val token_type: String?,
    val user: EnhancedUserInfo?,
    val error: String?
)
