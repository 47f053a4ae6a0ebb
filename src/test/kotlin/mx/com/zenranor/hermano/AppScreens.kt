/*
 * Base class for the screen tests. It starts and resets the HermanoBackend server, then launches
 * MainActivity under Robolectric at a fixed screen size that a test can override. The helpers find
 * nodes by visible text, scroll the first scrollable container when that text is off screen, type
 * into labelled fields and wait on HermanoModel.busy. Lookups and taps therefore wait for the
 * model's work to end before the next check.
 */
package mx.com.zenranor.hermano

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import mx.com.zenranor.hermano.stub.HermanoBackend
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the screen tests: the backend stand-in, back to its seed, and MainActivity over it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class AppScreens {
    /**
     * Order 0 runs before the activity rule at order 1, so the server is up and reset before
     * MainActivity is launched.
     */
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            HermanoBackend.start()
            // Runs before every test, so the data one test changes does not reach the next.
            HermanoBackend.reset()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fetched through ViewModelProvider for the current activity, so it is the same HermanoModel
     * the screens use.
     */
    val model: HermanoModel get() = ViewModelProvider(rule.activity)[HermanoModel::class.java]

    /**
     * Waits up to 10 s, idling Compose on each check, until model.busy is false; a model still
     * busy after that fails the test with a timeout.
     */
    fun idle() = rule.waitUntil(10_000) { rule.waitForIdle(); !model.busy }

    fun present(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The first node with this text, scrolled into view, after the running action ends. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        idle()
        // Only when no node shows the text is the first scrollable node asked to scroll to it.
        // This throws if nothing on screen can scroll.
        if (!present(text, substring)) {
            rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring))
        }
        // With several matches, the first is returned.
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun shows(text: String, substring: Boolean = false) = node(text, substring).assertExists()

    fun tap(text: String) = node(text).performClick().also { idle() }

    fun type(label: String, value: String) {
        node(label)
        // Of the nodes with this label, the first one that accepts text input is replaced, so a
        // button with the same words is skipped.
        rule.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(value)
    }

    fun signIn(email: String, password: String) {
        type("Correo", email)
        type("Contraseña", password)
        tap("Entrar")
        // Returns only once Mi espacio, shown after sign-in, is on screen.
        shows("Mi espacio")
    }

    /** Another account acting through the app's own client. */
    fun other(email: String, password: String) =
        HermanoApi().also { runBlocking { it.login(email, password) } }
}
