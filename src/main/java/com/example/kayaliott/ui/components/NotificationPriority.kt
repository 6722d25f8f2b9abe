/*
 * Defines three notification priority levels, declared from lowest to highest.
 */
package com.example.kayaliott.ui.components

enum class NotificationPriority { NORMAL, IMPORTANT, URGENT }
