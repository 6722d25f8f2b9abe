package com.example.kayaliott.config

/**
 * One way of reaching the servers: an address and the priority it is tried in.
 */
data class ServerRoute(
    val id: String,
    val ip: String,
    val priority: Int,
    val description: String
)
