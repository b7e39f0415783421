/*
 * Shortens access tokens before signing in, then presses refresh on the board. The app must renew
 * the token before calling. A refused renewal signs the user out and removes the stored token. A
 * network failure keeps the user and token in place.
 */
package sk.galderen.kds

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.kds.config.KdsConfig

/** Job 11 through MainActivity: access tokens live 30 s, inside the app's 60 s leeway. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Before
    fun openCentrumWithShortTokens() {
        // Must be set before sign-in, since it applies only to tokens signed after it.
        standIn.backend.accessTokenSeconds = 30
        compose.openCentrumAsAnna()
    }

    @Test
    fun expiringTokenIsRefreshedFirstAndARefusedRefreshSignsOut() {
        // The token itself is still good on the server: only a refresh before the call can fail.
        standIn.backend.revokeSessions()
        // The token is already inside the leeway, so this refresh first asks for a new one, which
        // the server now refuses.
        compose.onNodeWithContentDescription("Obnoviť objednávky").performClick()
        compose.waitForText("Relácia vypršala — prihláste sa znova")
        compose.onNodeWithText("Prihlásiť sa").assertExists()
        assertNull(KdsConfig(createPlatformSettings()).refreshToken)
    }

    @Test
    fun unreachableServerKeepsTheSession() {
        // With the server gone, the renewal fails on the connection, not with a refusal.
        standIn.backend.stop()
        compose.onNodeWithContentDescription("Obnoviť objednávky").performClick()
        compose.waitForText("Server nie je dostupný — skontrolujte pripojenie a skúste znova")
        compose.onNodeWithText("Kuchyňa").assertExists()
        assertNotNull(KdsConfig(createPlatformSettings()).refreshToken)
    }
}
