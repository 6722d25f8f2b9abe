/*
 * Carries one notification read from JSON and turns its raw type string and integer priority into
 * enums for display logic.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("action") val action: String?,
    @SerializedName("priority") val priority: Int
) {
    // Función para convertir el tipo de string a enum
    fun getNotificationType(): NotificationType {
        // Lowercases the type first, so case is ignored; any unknown type falls back to INFO.
        return when (type.lowercase()) {
            "warning" -> NotificationType.WARNING
            "error" -> NotificationType.ERROR
            "info" -> NotificationType.INFO
            else -> NotificationType.INFO
        }
    }

    // Función para obtener el nivel de prioridad como enum
    fun getPriorityLevel(): PriorityLevel {
        // Checks run top-down and the first match wins: 9 gives HIGH, 6 gives MEDIUM, and 4 or a
        // negative gives LOW.
        return when {
            priority >= 8 -> PriorityLevel.HIGH
            priority >= 5 -> PriorityLevel.MEDIUM
            else -> PriorityLevel.LOW
        }
    }

}
