package com.example.kayaliott.models

// Enums para mejor manejo de tipos
enum class NotificationType {
    /**
     * INFO is also the fallback for unrecognised type strings.
     */
    INFO, WARNING, ERROR
}
