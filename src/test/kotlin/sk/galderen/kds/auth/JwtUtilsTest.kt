/*
 * Checks that JwtUtils.isExpiredOrExpiringSoon reports a token as expiring when the exp claim in
 * its payload is past or within the leeway, and that it treats any token it cannot read as
 * expired.
 */
package sk.galderen.kds.auth

import java.util.Base64
import kotlinx.datetime.Clock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A JWT-shaped token whose payload is this JSON, base64url-encoded without padding. */
fun jwt(payload: String): String =
    listOf("""{"alg":"HS256"}""", payload, "signature")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

fun jwt(exp: Long): String = jwt("""{"sub":"u-anna","exp":$exp}""")

class JwtUtilsTest {
    private val now = Clock.System.now().epochSeconds

    @Test
    fun expiryIsReadWithALeeway() {
        // Payload lengths that leave each possible amount of dropped padding.
        listOf("", "a", "ab").forEach { pad ->
            assertFalse(JwtUtils.isExpiredOrExpiringSoon(jwt("""{"exp":${now + 3600},"x":"$pad"}""")))
        }
        // Thirty seconds left counts as expiring under the default leeway, while an hour left
        // above does not. With leewaySeconds = 0, the same token is still good.
        assertTrue(JwtUtils.isExpiredOrExpiringSoon(jwt(now + 30)))
        assertTrue(JwtUtils.isExpiredOrExpiringSoon(jwt(now - 1)))
        assertFalse(JwtUtils.isExpiredOrExpiringSoon(jwt(now + 30), leewaySeconds = 0))
    }

    @Test
    fun unreadableTokensCountAsExpired() {
        // The cases are: no three parts, a middle part that is not base64url, a missing exp, a
        // non-numeric exp, and a payload that is a JSON array rather than an object.
        listOf("not-a-jwt", "a.%%%.c", jwt("""{"sub":"u-anna"}"""), jwt("""{"exp":"soon"}"""), jwt("[1]"))
            .forEach { assertTrue(it, JwtUtils.isExpiredOrExpiringSoon(it)) }
    }
}
