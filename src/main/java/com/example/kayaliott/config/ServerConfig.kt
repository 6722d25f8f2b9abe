package com.example.kayaliott.config

/**
 * Server configuration
 */
object ServerConfig {
    /**
     * The address setting: the JVM property `kayali.hosts` replaces the fixed route addresses,
     * one address for all routes or one per route in priority order ("127.0.0.2,127.0.0.1").
     * Without it the app keeps its own addresses.
     */
    fun hostFor(ip: String): String {
        val hosts = System.getProperty("kayali.hosts")?.split(',')?.map { it.trim() } ?: return ip
        return hosts.getOrElse(if (ip == "10.9.8.100") 0 else 1) { hosts.first() }
    }

    // Server IPs and Routes
    val routes get() = listOf(
        ServerRoute(
            id = "route_1_local",
            ip = hostFor("10.9.8.100"),
            priority = 1,
            description = "Local Network Route (Internal)"
        ),
        ServerRoute(
            id = "route_2_public",
            ip = hostFor("203.0.113.152"),
            priority = 2,
            description = "Public Internet Route (External)"
        )
    )

    // Main API
    const val API_PORT = 9191

    // Shorts API
    const val SHORTS_API_PORT = 18081
    /**
     * Same address as route_2_public; these are separate constants, so changing one does not
     * change the other.
     */
    const val SHORTS_API_PUBLIC_IP = "203.0.113.152"  // Direct public IP

    // MegaOTT Streaming Server
    const val MEGAOTT_PORT = 6161

    // Series Mapping Server
    const val SERIES_REGISTRY_PORT = 8029

    // Multi-Language Movies API
    const val MULTILANG_MOVIES_PORT = 18082

    // Fresh Movies API
    const val FRESH_MOVIES_PORT = 3030

    // GeoSeries API
    const val GEO_SERIES_PORT = 8031

    // Poster Proxy Server
    const val POSTER_PORT = 8017

    // Speed Test Server
    const val SPEEDTEST_PORT = 8018

    // Main Streaming Server
    const val STREAMING_PORT = 8080

    // Health check endpoint
    const val HEALTH_CHECK_PATH = "/player_api.php"

    // Network stats endpoint (for speed testing)
    const val NETWORK_STATS_PATH = "/api/network_stats.php"

    // Speed test constants
    const val SPEED_TEST_TIMEOUT = 15000L  // 15 seconds total
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    const val SPEED_TEST_FILE_SIZE = 2097152L  // 2MB test file
    const val SPEED_TEST_FILE_PATH = "/speedtest/2mb.bin"  // Speed test file on server
    /**
     * With PING_TEST_ATTEMPTS = 3, a ping round can take up to 3 seconds.
     */
    const val PING_TEST_TIMEOUT = 1000L  // 1 second per ping
    const val PING_TEST_ATTEMPTS = 3
}
