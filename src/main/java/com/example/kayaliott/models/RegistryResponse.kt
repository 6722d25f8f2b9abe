/*
 * Registry reply listing the series providers.
 */
package com.example.kayaliott.models

data class RegistryResponse(
    val providers: List<SeriesProvider>
)
