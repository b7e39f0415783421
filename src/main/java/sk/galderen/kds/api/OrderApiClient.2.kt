package sk.galderen.kds.api

/**
 * Maps a failure to a Slovak message for kitchen staff; fallback is used only when nothing better
 * can be derived.
 */
fun Throwable.toKdsErrorMessage(fallback: String): String {
    val raw = message ?: ""
    return when {
        this is ApiException ->
            message ?: fallback
        // Substring checks on the raw message catch connection and DNS failures regardless of
        // exception type.
        raw.contains("Connection refused", ignoreCase = true) ||
            raw.contains("getsockopt", ignoreCase = true) ||
            raw.contains("Failed to connect", ignoreCase = true) ||
            raw.contains("Unable to resolve host", ignoreCase = true) ||
            raw.contains("UnknownHostException", ignoreCase = true) ->
            "Order server nedostupný — skontrolujte internet alebo kontaktujte podporu Tavira"
        // These markers indicate the server answered with an empty or unreadable body.
        raw.contains("SourceByteReadChannel", ignoreCase = true) ||
            raw.contains("Expected response body", ignoreCase = true) ->
            "Server vrátil neočakávanú odpoveď — reštartujte backend a skúste znova"
        else -> raw.ifBlank { fallback }
    }
}

private fun parseError(error: ErrorResponse): String {
    // Prefers message, then error, then a generic text, so the result is never blank.
    val raw = error.message.ifBlank { error.error }.ifBlank { "Chyba servera" }
    return when {
        raw.contains("jwt", ignoreCase = true) ||
            raw.contains("Unauthorized", ignoreCase = true) ||
            raw.contains("Forbidden", ignoreCase = true) ->
            "Nemáte oprávnenie k tejto predajni alebo relácia vypršala — odhláste sa a prihláste znova"
        else -> raw
    }
}
