/*
 * Number of healthy providers out of all providers.
 */
package com.example.kayaliott.models

data class ProvidersHealthResponse(
    val healthyProviders: Int,
    val totalProviders: Int
)
