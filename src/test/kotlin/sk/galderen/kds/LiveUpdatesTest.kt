package sk.galderen.kds

import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import sk.galderen.kds.api.OrderStatus

/** Job 7: Centrum's open board follows the stand-in over the realtime socket and by polling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class LiveUpdatesTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun openCentrum() {
        ShadowToneGenerator.reset()
        compose.openCentrumAsAnna()
        compose.waitUntil(10_000) { compose.waitForIdle(); standIn.backend.joinedSockets == 1 }
    }

    @Test
    fun newOrderArrivesOverTheSocketWithASound() {
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size) // none for the first load
        standIn.backend.addOrder(newOrder(103, "s-centrum"))
        compose.waitForText("#103")
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun changedOrderReloadsWithoutASound() {
        standIn.backend.changeOrder("o-101", OrderStatus.PREPARING)
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Hotové") and hasAnySibling(hasText("#101"))).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun withTheSocketDownPollingBringsTheOrder() {
        standIn.backend.realtimeUp = false
        standIn.backend.addOrder(newOrder(104, "s-centrum"))
        compose.waitForIdle()
        compose.onNodeWithText("#104").assertDoesNotExist()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        compose.waitForText("#104")
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}
