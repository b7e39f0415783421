package sk.galderen.kds.realtime

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.kds.StandInRule
import sk.galderen.kds.newOrder
import sk.galderen.kds.signIn

@RunWith(RobolectricTestRunner::class)
class OrdersRealtimeTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun onlyOrderChangesOfItsOwnStoreAreReported() {
        val backend = standIn.backend
        val token = runBlocking { backend.signIn("admin@box66.test", "admin-heslo").accessToken }
        val changes = LinkedBlockingQueue<Unit>()
        // A real IO scope, because the socket needs real time and real threads. It is cancelled in
        // finally to drop the connection.
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            SupabaseOrdersRealtime(backend.url, backend.anonKey, { token }, "s-centrum", scope).start { changes.put(Unit) }
            val joinBy = System.currentTimeMillis() + 10_000
            // Waits up to 10 s for the join, because an order added before it would be broadcast
            // to no one.
            while (backend.joinedSockets == 0 && System.currentTimeMillis() < joinBy) Thread.sleep(50)

            // The socket delivers in order: once Centrum's change is heard, Zobor's has been read.
            backend.addOrder(newOrder(301, "s-zobor"))
            backend.addOrder(newOrder(302, "s-centrum"))
            assertNotNull(changes.poll(10, TimeUnit.SECONDS))
            // Only one callback arrived, so the change for the other store, sent earlier, was
            // dropped.
            assertEquals(0, changes.size)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun withoutATokenItAsksAgainOnlyAfterTheReconnectDelay() = runTest {
        var asked = 0
        lateinit var job: Job
        // The third ask cancels, so a loop that never waits still ends.
        job = SupabaseOrdersRealtime(standIn.backend.url, standIn.backend.anonKey, { if (++asked == 3) job.cancel(); "" }, "s-centrum", backgroundScope).start {}
        runCurrent()
        // No immediate second ask happens after the first one fails.
        assertEquals(1, asked)
        advanceTimeBy(5_001)
        // Exactly one more ask comes within 5001 virtual ms, so the delay between tries is
        // positive and at most that long.
        assertEquals(2, asked)
    }
}
