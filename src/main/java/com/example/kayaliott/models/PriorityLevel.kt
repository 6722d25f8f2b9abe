/*
 * Three priority buckets, declared from lowest to highest ordinal.
 */
package com.example.kayaliott.models

enum class PriorityLevel {
    LOW, MEDIUM, HIGH
}
