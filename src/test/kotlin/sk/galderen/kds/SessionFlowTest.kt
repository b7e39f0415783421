/*
 * Runs sign-in, store picking, sign-out and reopening through the real activity against the
 * backend. The tests that reopen write the session and saved store into the platform settings and
 * then recreate the activity. The last test also points the auth URL at a closed port, then back
 * at the backend, to check the retry.
 */
package sk.galderen.kds

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextContains
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.galderen.kds.config.KdsConfig

/** Jobs 2, 3, 10 and 12 through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun signInPickStoreOpensBoard() {
        compose.signIn("peter@box66.test", "peter-heslo")
        compose.waitForText("Vyberte predajňu")
        compose.waitForText("Angus grill · Trnava")
        compose.onNodeWithText("Zobor · Nitra").assertExists()
        // Picking a store opens its board, headed by the store's short name.
        compose.onNodeWithText("Centrum · Nitra").performClick()
        compose.waitForText("Kuchyňa")
        compose.onNodeWithText("Centrum").assertExists()
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        compose.signIn("anna@box66.test", "zle-heslo")
        // The server's refusal text is shown as it is.
        compose.waitForText("Invalid login credentials")
    }

    @Test
    fun blankFieldShowsError() {
        compose.onNodeWithText("Prihlásiť sa").performClick()
        compose.waitForText("missing email or phone")
    }

    @Test
    fun userWithoutStoreSeesNoAccess() {
        // This account signs in, but it has no store to pick.
        compose.signIn("jana@box66.test", "jana-heslo")
        compose.waitForText("Nemáte prístup k žiadnej predajni")
        compose.onNodeWithText("Skúsiť znova").assertExists()
    }

    @Test
    fun signOutKeepsEmailAndSavedStoreReopens() {
        compose.openCentrumAsAnna()

        compose.onNodeWithContentDescription("Účet").performClick()
        compose.onNodeWithText("anna@box66.test").assertExists()
        compose.onNodeWithText("Odhlásiť sa").performClick()
        compose.waitForText("Prihlásiť sa")
        // Sign-out keeps the email in the field, so only the password is typed again.
        compose.onNodeWithText("E-mail staff účtu").assertTextContains("anna@box66.test")

        compose.onNodeWithText("Heslo").performTextInput("anna-heslo")
        compose.onNodeWithText("Prihlásiť sa").performClick()
        // The store saved for this user opens the board directly, skipping the picker.
        compose.waitForText("Kuchyňa")
        compose.onNodeWithText("Centrum").assertExists()
    }

    @Test
    fun storedSessionReopensOnBoard() {
        compose.openCentrumAsAnna()

        // Recreation runs the app's start again. The stored session and store must bring back the
        // board without the login.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Kuchyňa")
        compose.onNodeWithText("Centrum").assertExists()
        compose.onNodeWithText("Prihlásiť sa").assertDoesNotExist()
    }

    @Test
    fun storedSessionReopensWhileTheServerIsDownAndLoadsOnceItIsBack() {
        standIn.backend.accessTokenSeconds = 30 // the reopen asks the server for a fresh token
        val settings = createPlatformSettings()
        // Builds the stored state by hand: a live session from the backend and the store saved for
        // that user id.
        KdsConfig(settings).apply {
            persistSession(runBlocking { standIn.backend.signIn("anna@box66.test", "anna-heslo") })
            saveStoreForUser(userId!!, "s-centrum", "Centrum · Nitra")
        }
        // A server is started and closed at once, so its URL points at a port that refuses
        // connections.
        settings.putString(KdsConfig.KEY_SUPABASE_URL, ScriptedServer { }.let { it.close(); it.url })

        compose.activityRule.scenario.recreate()
        compose.waitForText("Server nie je dostupný — skontrolujte pripojenie a skúste znova")
        // The auth URL is restored, and twenty seconds of looper time let the app retry and load
        // the board.
        settings.putString(KdsConfig.KEY_SUPABASE_URL, standIn.backend.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        compose.waitForText("#101")
    }
}
