/*
 * Feeds five bytes into a ByteChannel from a writer coroutine and walks LookAheadSuspendSession
 * through waiting, peeking at an offset, consuming and end of channel.
 */
package io.ktor.utils.io

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LookAheadSuspendSessionTest {
    @Test
    fun requestsAwaitsAndConsumesBufferedBytes() = runBlocking {
        val channel = ByteChannel()
        val session = LookAheadSuspendSession(channel)
        launch { channel.writeFully(byteArrayOf(1, 2, 3, 4, 5)); channel.flush() }

        assertTrue(session.awaitAtLeast(5))
        // Skipping 3 of 5 bytes leaves 2, fewer than atLeast 3, so there is no view.
        assertNull(session.request(skip = 3, atLeast = 3))
        val view = session.request(skip = 2, atLeast = 3)!!
        assertEquals(3, view.remaining())
        assertEquals(3.toByte(), view.get())

        // After 4 bytes are consumed, only the fifth byte remains, now at offset 0.
        session.consumed(4)
        assertEquals(5.toByte(), session.request(skip = 0, atLeast = 1)!!.get())
        channel.flushAndClose()
        // The channel is closed with one byte left, so two can never arrive.
        assertFalse(session.awaitAtLeast(2))
    }
}
