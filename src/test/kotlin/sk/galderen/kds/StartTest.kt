/*
 * Starts MainActivity with no backend rule and no stored session, and checks that the login screen
 * shows its title twice and its form fields.
 */
package sk.galderen.kds

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutSessionShowsLogin() {
        // The title stands in the top bar and above the form.
        assertEquals(2, compose.onAllNodesWithText("Kuchynský displej Box66").fetchSemanticsNodes().size)
        compose.onNodeWithText("E-mail staff účtu").assertExists()
        compose.onNodeWithText("Heslo").assertExists()
        compose.onNodeWithText("Prihlásiť sa").assertExists()
    }
}
