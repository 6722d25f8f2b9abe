package com.example.kayaliott.utils

import com.example.kayaliott.config.ServerConfig

/**
 * Display names that hide the real server names and ports: a server shows as "Server <priority>",
 * a port as a letter counted from the main streaming port (8080 = A, 8081 = B, …).
 */
object ServerNameMapper {
    fun getMaskedName(serverType: String, port: Int, priority: Int): String =
        "${getCompactMaskedName(serverType, priority)} - Port ${getPortLetter(port)}"

    fun getCompactMaskedName(baseName: String, priority: Int): String = "Server $priority"

    fun getPortLetter(port: Int): String = ('A' + (port - ServerConfig.STREAMING_PORT).mod(26)).toString()
}
