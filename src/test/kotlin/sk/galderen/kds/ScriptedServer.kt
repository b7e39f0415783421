package sk.galderen.kds

import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking

/** A loopback HTTP server whose every answer the test writes, for answers the stand-in never gives. */
class ScriptedServer(answer: suspend (ApplicationCall) -> Unit) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port; the actual port is read back from
     * resolvedConnectors.
     */
    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing { route("{...}") { handle { answer(call) } } }
    }.start()
    val url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    /**
     * Zero grace period and timeout: it stops at once, so the url of a closed server refuses
     * connections.
     */
    override fun close() = server.stop(0, 0)
}
