/*
 * Wraps a notification response: a success flag and a nullable payload.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class NotificationApiResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: NotificationData?
)
