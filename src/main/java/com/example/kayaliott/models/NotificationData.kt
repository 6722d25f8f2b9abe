/*
 * Holds the notification list, the forced-logout flag with an optional reason, and the account
 * status, mapped from snake_case JSON keys.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class NotificationData(
    @SerializedName("notifications") val notifications: List<NotificationItem>,
    @SerializedName("force_logout") val forceLogout: Boolean,
    @SerializedName("logout_reason") val logoutReason: String?,
    @SerializedName("user_status") val userStatus: UserStatus
)
