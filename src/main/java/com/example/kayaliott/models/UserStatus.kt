package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class UserStatus(
    @SerializedName("status") val status: String,
    @SerializedName("days_remaining") val daysRemaining: Int,
    @SerializedName("expires_at") val expiresAt: String?
) {
    // Función para obtener el estado como enum
    fun getAccountStatus(): AccountStatus {
        // Matching ignores case, and unknown statuses default to ACTIVE.
        return when (status.lowercase()) {
            "active" -> AccountStatus.ACTIVE
            "expired" -> AccountStatus.EXPIRED
            "suspended" -> AccountStatus.SUSPENDED
            else -> AccountStatus.ACTIVE
        }
    }

    // Función para verificar si está por expirar
    fun isExpiringSoon(): Boolean {
        // Only 1 to 7 days counts; zero or less means expired.
        return daysRemaining <= 7 && daysRemaining > 0
    }

    // Función para verificar si ya expiró
    fun isExpired(): Boolean {
        // True once days run out, or when status is expired despite days left.
        return daysRemaining <= 0 || getAccountStatus() == AccountStatus.EXPIRED
    }
}
