package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ProvidersHealthResponse(
    @SerializedName("healthy_providers") val healthyProviders: Int,
    @SerializedName("total_providers") val totalProviders: Int
)
