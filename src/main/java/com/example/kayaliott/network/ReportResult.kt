package com.example.kayaliott.network

/**
 * Outcome of [ChannelReportManager.submitReport]; [message] is shown to the user as is.
 */
sealed class ReportResult {
    abstract val message: String

    /** The server accepted the report (2xx). */
    data class Success(override val message: String) : ReportResult()

    /** Hourly report limit reached, locally or by the server (429). */
    data class RateLimited(override val message: String) : ReportResult()

    /** The server could not be reached; the report was queued for later. */
    data class NetworkError(override val message: String) : ReportResult()

    /** The server failed (5xx) or answered unexpectedly. */
    data class ServerError(override val message: String) : ReportResult()

    /** The access token was refused (401). */
    data class AuthError(override val message: String) : ReportResult()
}
