/*
 * The start. Robolectric is the app's host here: this starts the backend stand-in (stubs/backend)
 * on this machine, which points BuildConfig.HERMANO_BACKEND_URL at it, launches the real
 * MainActivity, saves a screenshot of its first screen (target/screenshots/start.png) and prints
 * the texts on screen. Run it with the README's start command. Its graphics mode comes from the
 * robolectric.graphicsMode property: NATIVE on x86_64 (the pom's start-native-graphics profile).
 */
package mx.com.zenranor.hermano

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import mx.com.zenranor.hermano.stub.HermanoBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Backend stand-in at ${HermanoBackend.start()}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
            println("Texts on screen:\n" + texts.joinToString("\n") { "  $it" })
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
                file.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }
        }
    }
}
