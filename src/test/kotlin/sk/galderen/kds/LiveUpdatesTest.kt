/*
 * Checks that the open board takes in new and changed orders both through the pushed socket and
 * through polling, and that only new orders play a tone. A Robolectric shadow of ToneGenerator
 * records, in a shared static list, how long each generator lived after its tone began. Each test
 * then compares that against the played tone's duration.
 */
package sk.galderen.kds

import android.media.ToneGenerator
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator
import sk.galderen.kds.api.OrderStatus

/** Job 7: Centrum's open board follows the stand-in over the realtime socket and by polling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp", shadows = [LiveUpdatesTest.TimedToneGenerator::class])
class LiveUpdatesTest {
    /** Notes, on the app's clock, how long after its tone started each generator is released. */
    @Implements(ToneGenerator::class)
    class TimedToneGenerator : ShadowToneGenerator() {
        /**
         * Per shadow instance, so a generator that plays again overwrites its start time.
         */
        private var startedAt = 0L

        @Implementation
        override fun startTone(toneType: Int, durationMs: Int): Boolean {
            startedAt = SystemClock.uptimeMillis()
            return super.startTone(toneType, durationMs)
        }

        @Implementation
        protected fun release() {
            // Kept in the companion because Robolectric creates the shadow instances, and the test
            // has no handle on them.
            releasedAfterMs += SystemClock.uptimeMillis() - startedAt
        }
    }

    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun openCentrum() {
        // Both the played-tone list and releasedAfterMs are static, so they are cleared before
        // each test.
        ShadowToneGenerator.reset()
        releasedAfterMs.clear()
        compose.openCentrumAsAnna()
        // Waits until the app has joined the socket once, so the changes in the tests arrive
        // pushed rather than polled.
        compose.waitUntil(10_000) { compose.waitForIdle(); standIn.backend.joinedSockets == 1 }
    }

    @Test
    fun newOrderArrivesOverTheSocketWithASound() {
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size) // none for the first load
        standIn.backend.addOrder(newOrder(103, "s-centrum"))
        compose.waitForText("#103")
        val tone = ShadowToneGenerator.getPlayedTones().single()
        // Moves the main looper clock one second, so the app's delayed release of the generator
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(tone.duration().toMillis()), releasedAfterMs) // released once it has played
    }

    @Test
    fun changedOrderReloadsWithoutASound() {
        standIn.backend.changeOrder("o-101", OrderStatus.PREPARING)
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Hotové") and hasAnySibling(hasText("#101"))).fetchSemanticsNodes().isNotEmpty()
        }
        // A status change reloads the board, but only new orders sound.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun withTheSocketDownPollingBringsTheOrder() {
        standIn.backend.realtimeUp = false
        standIn.backend.addOrder(newOrder(104, "s-centrum"))
        compose.waitForIdle()
        compose.onNodeWithText("#104").assertDoesNotExist()
        // Twenty seconds of looper time give the app's polling a chance to run while the socket is
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        compose.waitForText("#104")
        // An order found by polling plays a tone, as a pushed one does.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    companion object {
        val releasedAfterMs = CopyOnWriteArrayList<Long>()
    }
}
