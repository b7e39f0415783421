package sk.galderen.kds

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sk.galderen.kds.config.KdsConfig

/**
 * The start command (see README): starts the stand-in backend (stubs/) on a free loopback port,
 * points the app's settings at it and launches MainActivity under Robolectric. It then runs the
 * steps given in -Dsteps="step; step; ...", printing what the screen shows after each, and saves a
 * PNG of the last screen as target/screen.png. Steps:
 *   type LABEL=TEXT   types into the field with that label
 *   click TEXT        clicks the control with that text or description
 *   wait SECONDS      lets that much time pass on the app's clock (polling, token checks)
 *   order NUMBER      the shop receives a new order with that number for the open store
 *   realtime off|on   switches the stand-in's realtime socket off or on
 *   tokens SECONDS    access tokens signed from now on live that long
 *   revoke            the stand-in refuses every refresh token issued so far
 *   server off        stops the stand-in
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Outer rule: the backend must start and write its URLs into the settings before MainActivity
     * launches and reads them.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun start() {
        // Settles once first, so the first printed screen shows the loaded state and not a blank
        // one.
        settle()
        printScreen()
        // If the steps property is missing or blank, no steps run; only the first screen is
        // printed and saved.
        System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            // Appending "" gives verbs without an argument a second element, e.g. "revoke" →
            // ("revoke", "").
            val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            // Malformed steps end the run: "type" without "=" fails on destructuring, and a
            // non-numeric wait, order or tokens throws NumberFormatException.
            when (verb) {
                "type" -> rest.split("=", limit = 2).let { (label, text) ->
                    compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
                }
                "click" -> compose.onAllNodes((hasText(rest) or hasContentDescription(rest)) and hasClickAction() and !hasSetTextAction())
                    .onFirst().performClick()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(rest.toLong()))
                "order" -> standIn.backend.addOrder(newOrder(rest.toInt(), KdsConfig(createPlatformSettings()).storeId!!))
                "realtime" -> standIn.backend.realtimeUp = rest == "on"
                "tokens" -> standIn.backend.accessTokenSeconds = rest.toLong()
                "revoke" -> standIn.backend.revokeSessions()
                "server" -> if (rest == "off") standIn.backend.stop()
                else -> error("Unknown step: $step")
            }
            settle()
            printScreen()
        }
        saveScreenshot(File("target/screen.png"))
    }

    /** Lets network answers, which arrive on other threads, reach the main looper and the UI. */
    private fun settle() {
        // 20 × 100 ms makes about two seconds per settle, which gives answers from other threads
        // time to arrive.
        repeat(20) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
    }

    private fun printScreen() {
        println("---- screen ----")
        // The unmerged tree prints each node's own text, not the texts that buttons merge from
        // their children.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, 0) }
        println("----------------")
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val words = listOfNotNull(
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" },
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        // Only nodes that print something indent their children, so wrappers without text add no
        // depth.
        val shown = if (words.isEmpty()) depth else depth + 1
        if (words.isNotEmpty()) println("  ".repeat(depth) + words.joinToString(" "))
        node.children.forEach { print(it, shown) }
    }

    private fun saveScreenshot(file: File) {
        val view = compose.activity.window.decorView
        // This uses the decor view's laid-out size; createBitmap throws if the width or height is
        // zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
