/*
 * Immutable notification record; createdAt defaults to creation time in epoch milliseconds, while
 * action and expiresAt are optional.
 */
package com.example.kayaliott.ui.components

data class AppNotification(
    val id: String,
    val title: String,
    val message: String,
    val priority: NotificationPriority = NotificationPriority.NORMAL,
    val action: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long? = null,
)
