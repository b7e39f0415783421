/*
 * Decides whether a JWT should be refreshed by reading the exp claim from its payload segment
 * only. The second dot-separated segment is base64url-decoded after its padding is restored, then
 * parsed as JSON. Any missing segment, decoding error or non-numeric exp yields null, which the
 * public check treats as already expired.
 */
package sk.galderen.kds.auth

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JwtUtils {
    /** Refresh tokens when they expire within this window. */
    private const val REFRESH_LEEWAY_SECONDS = 60L

    fun isExpiredOrExpiringSoon(token: String, leewaySeconds: Long = REFRESH_LEEWAY_SECONDS): Boolean {
        val exp = jwtExpirationEpochSeconds(token) ?: return true
        val now = Clock.System.now().epochSeconds
        // With exp 1000 and the default leeway of 60, the token counts as expiring from second 940
        // onward.
        return now >= exp - leewaySeconds
    }

    private fun jwtExpirationEpochSeconds(token: String): Long? {
        val segments = token.split('.')
        val payloadSegment = segments.getOrNull(1) ?: return null
        val payloadJson = decodePayload(payloadSegment) ?: return null
        return runCatching {
            Json.parseToJsonElement(payloadJson).jsonObject["exp"]?.jsonPrimitive?.longOrNull
        }.getOrNull()
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun decodePayload(segment: String): String? = runCatching {
        // Rounds the length up to a multiple of four, so 22 characters become 24.
        val padded = segment.padEnd((segment.length + 3) / 4 * 4, '=')
        Base64.UrlSafe.decode(padded).decodeToString()
    }.getOrNull()
}
