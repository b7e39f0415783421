/*
 * Drives the whole app on a tall screen against the backend, with the store picked and its first
 * orders shown before each test. The checks look at the board's cards, buttons, banner, detail
 * dialog and account menu. Server-side results are read back through the backend's admin helpers.
 * Answers come back on other threads, so every step that follows a click waits with a 10 s limit
 * instead of asserting at once.
 */
package sk.galderen.kds

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sk.galderen.kds.api.OrderStatus

/** Jobs 4, 5, 6, 8, 9 and 13 on Centrum's board, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp") // tall enough for every card of Centrum
class BoardTest {
    /**
     * The backend rule must wrap the compose rule, so that its settings exist before MainActivity
     * starts.
     */
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun openCentrum() {
        compose.openCentrumAsAnna()
    }

    /**
     * A card is found by its number text, and the button by sharing a parent with it. The caller
     * must ensure that exactly one such button exists.
     */
    private fun onCardButton(number: Int, label: String) =
        compose.onNode(hasText(label) and hasAnySibling(hasText("#$number")))

    /**
     * Polls the tree until the card shows the button. A button label that changes is how a column
     * move becomes visible.
     */
    private fun waitForCardButton(number: Int, label: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(label) and hasAnySibling(hasText("#$number"))).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * waitForIdle lets the app's pending calls go out before each poll of the order's status on
     * the server.
     */
    private fun waitForServerStatus(orderId: String, status: OrderStatus) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        standIn.backend.statusOf(orderId) == status
    }

    /**
     * Every text with "#" in it, in tree order, which is the order the columns show their cards.
     */
    private fun shownNumbers() =
        compose.onAllNodesWithText("#", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun columnsHoldTheirOrdersInOrderWithCardDetails() {
        // Kitchen: new orders first, then preparing ones, each oldest first; ready by ready time.
        assertEquals(listOf("#101", "#102", "#97", "#98", "#96", "#95"), shownNumbers())
        // The lone texts 4 and 2 agree with the six numbers above: four kitchen orders and two
        // ready ones. onNodeWithText fails if either text is found on more than one node.
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Pripravené").assertExists()
        // Matches texts of the form minutes:seconds with exactly two second digits, like 3:07 or
        // 12:45.
        val timer = SemanticsMatcher("timer") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d+:\\d{2}").matches(it.text) } == true
        }
        compose.onNode(timer and hasAnySibling(hasText("#101"))).assertExists()
        // One badge for each of the two new orders, 101 and 102.
        assertEquals(2, compose.onAllNodesWithText("NOVÁ").fetchSemanticsNodes().size)
        compose.onNodeWithText("Alergia na orechy").assertExists()
        compose.onNodeWithText("2× Box66 burger").assertExists()
        compose.onNodeWithText("Hranolky, BBQ").assertExists()
        compose.onNodeWithText("Bez cibule").assertExists()
    }

    @Test
    fun startDoneOkMoveTheCardAndTheServerOrder() {
        onCardButton(101, "Štart").performClick()
        waitForCardButton(101, "Hotové")
        // The button changing proves the board moved the card. The server status check proves the
        // change was stored.
        waitForServerStatus("o-101", OrderStatus.PREPARING)

        onCardButton(101, "Hotové").performClick()
        waitForCardButton(101, "OK")
        waitForServerStatus("o-101", OrderStatus.READY)
        // Ready cards are sorted by ready time, so the order readied last comes last.
        assertEquals("#101", shownNumbers().last())

        onCardButton(101, "OK").performClick()
        waitForServerStatus("o-101", OrderStatus.COMPLETED)
        compose.onNodeWithText("#101").assertDoesNotExist()
    }

    @Test
    fun refusedChangeShowsBannerReloadsAndBannerCloses() {
        // With the socket off, the change below does not reach the board. The card still offers
        // Štart, so the click asks for a move the server refuses.
        standIn.backend.realtimeUp = false
        standIn.backend.changeOrder("o-101", OrderStatus.PREPARING, OrderStatus.READY)
        onCardButton(101, "Štart").performClick()

        // The banner names the order number, the status the server holds and the status that was
        // asked for.
        compose.waitForText("Objednávka #101 je v stave READY, zmena na PREPARING nie je možná")
        // The reload brings the server's copy: the card stands in the ready column.
        waitForCardButton(101, "OK")
        compose.onNodeWithContentDescription("Zavrieť chybu").performClick()
        compose.onNodeWithText("zmena na PREPARING", substring = true).assertDoesNotExist()
    }

    @Test
    fun zoomOpensTheOrderDetailAndZavrietClosesIt() {
        // Each card has its own zoom button. The sibling match picks the one on card #96.
        compose.onNode(hasContentDescription("Zväčšiť objednávku") and hasAnySibling(hasText("#96"))).performClick()
        compose.onNodeWithText("Objednávka #96").assertExists()
        compose.onNodeWithText("+421 911 222 333").assertExists()
        compose.onNodeWithText("Farská 4, Nitra").assertExists()
        compose.onNodeWithText("Zazvoňte dvakrát").assertExists()
        compose.onNodeWithText("Zavrieť").performClick()
        compose.onNodeWithText("Objednávka #96").assertDoesNotExist()

        compose.onNode(hasContentDescription("Zväčšiť objednávku") and hasAnySibling(hasText("#95"))).performClick()
        compose.onNodeWithText("Objednávka #95").assertExists()
        assertEquals(2, compose.onAllNodesWithText("12").fetchSemanticsNodes().size) // card and detail
        compose.onNodeWithText("1× Cézar šalát").assertExists()
        compose.onNodeWithText("Dresing zvlášť").assertExists()
    }

    @Test
    fun refreshShowsAChangeMadeElsewhere() {
        // With no socket push and no looper time passed for polling, the board keeps its old copy
        // until the refresh button is pressed.
        standIn.backend.realtimeUp = false
        standIn.backend.changeOrder("o-102", OrderStatus.PREPARING)
        compose.waitForIdle()
        onCardButton(102, "Štart").assertExists()

        compose.onNodeWithContentDescription("Obnoviť objednávky").performClick()
        waitForCardButton(102, "Hotové")
    }

    @Test
    fun changeStoreAsksForTheConfirmWord() {
        // hasText also matches editable text, so the Role.Button filter keeps the typed confirm
        // word in the field from being matched as the button.
        val confirm = hasText("Zmeniť") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        compose.onNodeWithContentDescription("Účet").performClick()
        compose.onNodeWithText("Zmeniť predajňu").performClick()
        compose.onNodeWithText("Aktuálna predajňa:").assertExists()
        compose.onNode(confirm).assertIsNotEnabled()
        compose.onNodeWithText("Zrušiť").performClick()
        compose.onNodeWithText("Zmeniť predajňu").assertDoesNotExist()
        compose.onNodeWithText("#101").assertExists()

        compose.onNodeWithContentDescription("Účet").performClick()
        compose.onNodeWithText("Zmeniť predajňu").performClick()
        // The word typed without its accent mark still leaves the button disabled.
        // performTextReplacement then swaps the whole text instead of adding to it.
        compose.onNode(hasSetTextAction()).performTextInput("zmenit")
        compose.onNode(confirm).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Zmeniť")
        compose.onNode(confirm).assertIsEnabled().performClick()
        // After the confirm, the store picker opens and lists the current store among the choices
        // again.
        compose.waitForText("Vyberte novú predajňu")
        compose.waitForText("Centrum · Nitra")
    }
}
