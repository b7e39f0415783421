/*
 * Runs OrderApiClient.listOrders against a scripted loopback server that answers whatever status
 * and body the store id in the path spells out. It checks the Slovak message toKdsErrorMessage
 * makes of each failure. The cases cover empty bodies, JSON error bodies, other bodies, a closed
 * port and a success whose body cannot be read.
 */
package sk.galderen.kds.api

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.kds.ScriptedServer

/** The Slovak texts that HTTP failures become (readErrorMessage, parseError, toKdsErrorMessage). */
@RunWith(RobolectricTestRunner::class)
class OrderApiErrorsTest {
    // The store id in the path picks the answer: "<status> <body>".
    private val server = ScriptedServer { call ->
        val answer = call.request.path().decodeURLPart().substringAfter("/stores/").substringBeforeLast("/orders")
        // A status with no body after it, like "401", gets an empty body.
        val (status, body) = answer.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // Bodies starting with "<" are served as HTML, and all others as JSON.
        val type = if (body.startsWith("<")) ContentType.Text.Html else ContentType.Application.Json
        call.respondText(body, type, HttpStatusCode.fromValue(status.toInt()))
    }

    @After
    fun close() = server.close()

    private fun failureOf(answer: String, baseUrl: String = server.url): String = runBlocking {
        val api = OrderApiClient(baseUrl, "token")
        try {
            // The answer string travels as the store id, e.g. "409 {...}" becomes the path segment
            // the server splits.
            api.listOrders(answer, OrderStatus.READY)
            error("no failure")
        } catch (e: Exception) {
            e.toKdsErrorMessage("Načítanie zlyhalo")
        } finally {
            api.close()
        }
    }

    @Test
    fun emptyBodiesAreNamedByStatus() {
        assertEquals("Neplatné prihlásenie — odhláste sa a prihláste znova", failureOf("401"))
        assertEquals("Nemáte prístup k tejto predajni", failureOf("403"))
        assertEquals("Server nenašiel požadované dáta", failureOf("404"))
        assertEquals("Chyba servera (503)", failureOf("503"))
        // 429 has no Slovak text of its own, so the status's reason phrase is shown.
        assertEquals("Too Many Requests", failureOf("429"))
    }

    @Test
    fun jsonBodiesGiveTheirMessageWithAuthFailuresMapped() {
        val noAccess = "Nemáte oprávnenie k tejto predajni alebo relácia vypršala — odhláste sa a prihláste znova"
        // A 401 with a JSON message gives the auth text, whatever the message says.
        assertEquals(noAccess, failureOf("""401 {"error":"Unauthorized","message":"JWT expired"}"""))
        // A blank message falls back to the error field.
        assertEquals(noAccess, failureOf("""403 {"error":"Forbidden","message":""}"""))
        // Other statuses with a JSON message show that message unchanged.
        assertEquals("Objednávka je už hotová", failureOf("""409 {"error":"Conflict","message":"Objednávka je už hotová"}"""))
    }

    @Test
    fun otherBodiesAreShownTrimmedAndCut() {
        // Surrounding whitespace is trimmed from a non-JSON body.
        assertEquals("<html>Bad gateway</html>", failureOf("502 <html>Bad gateway</html>  \n"))
        // A 300-character body is cut to 240 characters.
        assertEquals(240, failureOf("500 " + "x".repeat(300)).length)
        // Not an ErrorResponse: the message field is missing.
        assertEquals("""{"error":"Conflict"}""", failureOf("""409 {"error":"Conflict"}"""))
    }

    @Test
    fun connectionFailuresAndUnreadableBodiesGetTheirOwnTexts() {
        // Starting a server and closing it leaves a URL whose port refuses connections.
        val closedPort = ScriptedServer { }.let { it.close(); it.url }
        assertEquals(
            "Order server nedostupný — skontrolujte internet alebo kontaktujte podporu Tavira",
            failureOf("200", closedPort),
        )
        // A 200 with an HTML body fails when it is decoded, which gets its own text.
        assertEquals(
            "Server vrátil neočakávanú odpoveď — reštartujte backend a skúste znova",
            failureOf("200 <html>Reštartuje sa</html>"),
        )
    }
}
