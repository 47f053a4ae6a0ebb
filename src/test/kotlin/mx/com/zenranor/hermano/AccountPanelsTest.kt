/*
 * Exercises the account data panels after sign-in: the follow-up notice preferences and private
 * notes, the list of blocked accounts, and account erasure. The tests go through the AppScreens
 * helpers, which wait for the model to finish each action, and check visible texts, toggle states
 * and enabled states. One test sets up data by acting as Ana through other() before signing in
 * through the screen.
 */
package mx.com.zenranor.hermano

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

class AccountPanelsTest : AppScreens() {
    /**
     * The first two are preference labels whose checkboxes are reached through boxBeside; followup
     * is the button that opens the follow-up panel.
     */
    private val inbox = "Mostrar solicitudes pendientes en Mi espacio"
    private val reminders = "Recordar el seguimiento de conversaciones cerradas"
    private val followup = "Cargar conversaciones de quien no tenía cuenta"

    /**
     * Finds the single node with this text that has a sibling showing Elena, so an action goes to
     * Elena's row even when other rows carry the same labels. The idle() runs after the lookup and
     * before the caller's action.
     */
    private fun elena(text: String) = rule.onNode(hasText(text) and hasAnySibling(hasText("Elena"))).also { idle() }

    // Wider than 320dp, a text field in a dialog never idles (robolectric/robolectric#8460).
    @Test @Config(qualifiers = "w320dp-h1400dp")
    fun dataPanelAndFollowup() {
        signIn("ana@hermano.test", "ana-clave-segura")
        tap("Mis datos")
        shows("Tus datos quedaron separados")
        tap("Volver a Cuenta")
        // Volver a Cuenta closes the data panel, so its text is gone.
        assertFalse(present("Tus datos quedaron separados"))
        tap("Mis datos")
        tap(followup)
        // Each box is clicked once and saved. Because both read off after the panel is left and
        // reopened, they must have started on, and the saved values were reloaded.
        boxBeside(inbox).performClick()
        boxBeside(reminders).performClick()
        tap("Guardar avisos")
        shows("Preferencias guardadas.")
        tap("Volver a Cuenta")
        tap(followup)
        boxBeside(inbox).assertIsOff()
        boxBeside(reminders).assertIsOff()

        // Guardar starts disabled and stays disabled for a note made only of spaces.
        elena("Escribir nota").performClick()
        node("Guardar").assertIsNotEnabled()
        type("Nota breve privada", "   ")
        node("Guardar").assertIsNotEnabled()
        // Tapping Sin elegir and then an option sets the choice. Both the choice and the note text
        // then appear on Elena's row.
        tap("Sin elegir")
        tap("Me sentí acompañado/a")
        type("Nota breve privada", "Me ayudó hablar")
        tap("Guardar")
        shows("Seguimiento guardado.")
        elena("Me sentí acompañado/a").assertExists()
        elena("Me ayudó hablar").assertExists()
        elena("Editar nota").performClick()
        type("Nota breve privada", "Lo retomo luego")
        tap("Guardar")
        elena("Lo retomo luego").assertExists()
        elena("Eliminar").performClick()
        idle()
        // The confirmation also has an Eliminar button; onLast takes the final match, which is the
        // dialog's, not the row's.
        rule.onAllNodesWithText("Eliminar").onLast().performClick()
        shows("Seguimiento eliminado.")
        // After deletion the row offers Escribir nota again.
        elena("Escribir nota").assertExists()
    }

    @Test
    fun blockedAccountIsListedAndUnblocked() {
        val ana = other("ana@hermano.test", "ana-clave-segura")
        // Ana blocks Diego by his peerId through her own client before signing in on screen, so
        // the list shows him the first time it opens.
        runBlocking {
            val diego = ana.get("connections").rows("connections").first { it.getString("alias") == "Diego" }
            ana.post("community/blocks/${diego.getString("peerId")}", JSONObject())
        }
        signIn("ana@hermano.test", "ana-clave-segura")
        tap("Mis datos")
        tap("Bloqueos")
        shows("Diego")
        tap("Retirar bloqueo")
        tap("Sí, retirar bloqueo")
        shows("Bloqueo retirado.")
        shows("No has bloqueado a nadie")
    }

    @Test
    fun erasedAccountIsSignedOutAndCannotSignIn() {
        signIn("beto@hermano.test", "beto-clave-segura")
        tap("Mis datos")
        tap("Eliminar mi cuenta y todo lo asociado")
        val erase = rule.onNode(hasText("Eliminar cuenta") and hasClickAction())
        val confirmation = "Escribe $ERASE_CONFIRMATION"
        // With password corta, and again with a trailing space after the phrase, Eliminar cuenta
        // stays disabled. It is enabled only once the password, the exact phrase and the ticked
        // box are all in place.
        type("Contraseña", "corta")
        type(confirmation, "ELIMINAR MI CUENTA")
        boxBeside("Entiendo el alcance y quiero eliminar mi cuenta.").performClick()
        erase.assertIsNotEnabled()
        type("Contraseña", "beto-clave-segura")
        type(confirmation, "ELIMINAR MI CUENTA ")
        erase.assertIsNotEnabled()
        type(confirmation, "ELIMINAR MI CUENTA")
        erase.assertIsEnabled().performClick()
        tap("Sí, eliminar mi cuenta")
        shows("Tu cuenta se eliminó y el acceso se revocó.")
        // Erasure returns the app to sign-in, and the old credentials are refused.
        type("Correo", "beto@hermano.test")
        type("Contraseña", "beto-clave-segura")
        tap("Entrar")
        shows("Correo o contraseña incorrectos.")
    }
}
