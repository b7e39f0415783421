/*
 * Lets a caller inspect a ByteReadChannel's buffered bytes without consuming them: awaitAtLeast
 * suspends until enough arrive, request copies them, and consumed discards them.
 */
package io.ktor.utils.io

import io.ktor.utils.io.core.discard
import io.ktor.utils.io.core.preview
import io.ktor.utils.io.core.remaining
import java.nio.ByteBuffer
import kotlinx.io.readByteArray

@OptIn(InternalAPI::class)
@Suppress("DEPRECATION")
class LookAheadSuspendSession(
    private val channel: ByteReadChannel,
) {
    fun request(skip: Int, atLeast: Int): ByteBuffer? {
        if (channel.readBuffer.remaining < skip + atLeast) {
            return null
        }

        // Copies all buffered bytes, not just skip+atLeast; with 10 buffered and skip 2, the
        // buffer starts at position 2 with 8 remaining.
        return channel.readBuffer.preview {
            ByteBuffer.wrap(it.readByteArray())
        }.also { buffer ->
            if (skip > 0) {
                buffer.position(buffer.position() + skip)
            }
        }
    }

    suspend fun awaitAtLeast(min: Int): Boolean {
        if (channel.readBuffer.remaining >= min) {
            return true
        }

        channel.awaitContent(min)
        // The count is checked again after waiting, because fewer than min bytes may still be
        // buffered.
        return channel.readBuffer.remaining >= min
    }

    fun consumed(count: Int) {
        channel.readBuffer.discard(count.toLong())
    }
}
