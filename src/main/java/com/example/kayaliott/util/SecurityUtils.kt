package com.example.kayaliott.util

/**
 * Keeps server addresses and credentials out of messages shown to the user.
 */
object SecurityUtils {
    private val url = Regex("""\b[a-zA-Z][a-zA-Z0-9+.-]*://\S+""")
    private val ipAddress = Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d+)?\b""")
    private val credential = Regex("""(?i)\b(username|password|token|access_token|refresh_token)\s*[=:]\s*\S+""")

    /**
     * Replaces URLs with "[url]", IP addresses with "[server]" and "password=…"-style pairs with
     * "<name>=***". A null or blank message gives a generic text.
     */
    fun sanitizeErrorMessage(message: String?): String {
        if (message.isNullOrBlank()) return "An unexpected error occurred"
        return message
            .replace(url, "[url]")
            .replace(ipAddress, "[server]")
            .replace(credential) { "${it.groupValues[1]}=***" }
    }
}
