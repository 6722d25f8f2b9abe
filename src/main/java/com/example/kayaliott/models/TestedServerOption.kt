package com.example.kayaliott.models

/**
 * One live server and port as tested for a channel. baseUrl has no port; latencyMs is null when
 * the port did not answer.
 */
data class TestedServerOption(
    val serverId: String,
    val serverName: String,
    val baseUrl: String,
    val port: Int,
    val priority: Int,
    val latencyMs: Int?,
    val isReachable: Boolean
)
