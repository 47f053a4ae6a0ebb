/*
 * Checks the home screen's account notices and its links to other pages, and the preparation flow
 * that only a verified account may submit. The tests sign in as seeded accounts in different
 * states: one verified with a complete profile, one unverified with an incomplete profile. They
 * also change server state mid-test through a second session returned by other(), so the screen
 * must pick that change up.
 */
package mx.com.zenranor.hermano

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeTest : AppScreens() {
    @Test
    fun homeShowsAccountNoticesAndPages() {
        signIn("ana@hermano.test", "ana-clave-segura")
        shows("Aquí hay un lugar para ti, Ana.")
        shows("Correo verificado")
        shows("Tu perfil está completo")
        shows("Solicitudes recibidas pendientes: 1")
        // The one pending request is cancelled from the sender's side; after the + tap, the
        // pending line is expected to be gone rather than to read zero.
        val carla = other("carla@hermano.test", "carla-clave-segura")
        runBlocking {
            val id = carla.get("connections").rows("requests")[0].getString("id")
            carla.post("connections/requests/$id/cancel", json())
        }
        tap("+")
        assertFalse(present("Solicitudes recibidas pendientes", true))
        tap("Chats")
        shows("Conversaciones activas")
        tap("Mi espacio")
        // The count of closed conversations without follow-up opens the list of those
        // conversations.
        tap("Conversaciones cerradas sin seguimiento: 1")
        shows("Bienestar respetuoso")
        shows("Elena")
    }

    @Test
    fun unverifiedAccountResendsVerification() {
        signIn("fer@hermano.test", "fer-clave-segura1")
        shows("Aquí hay un lugar para ti, Fer.")
        shows("Completa tu perfil")
        tap("Reenviar verificación")
        shows("Revisa tu correo", true)
    }

    @Test
    fun preparationSendsForReviewOnlyWhenVerified() {
        signIn("fer@hermano.test", "fer-clave-segura1")
        tap("Preparación")
        shows("Estado · Sin enviar")
        shows("Verifica tu correo antes de enviar la preparación.")
        assertFalse(present("Enviar a revisión"))
        tap("‹  Inicio")
        tap("Cerrar sesión")
        signIn("ana@hermano.test", "ana-clave-segura")
        tap("Preparación")
        type("Qué te mueve a acompañar", "Quiero acompañar a quien vive un duelo.")
        type("Límites o forma de contención", "Solo por escrito.")
        tap("Leí la preparación y respetaré sus límites.")
        // Both the read-preparation box and the sharing consent are needed; with only the first
        // ticked, the submit button stays disabled.
        rule.onNode(hasText("Enviar a revisión") and hasClickAction()).assertIsNotEnabled()
        tap("Autorizo enviar estas respuestas al equipo.")
        tap("Enviar a revisión")
        // The same label is on the screen button and on the confirmation dialog, so the dialog
        // ancestor picks the dialog's button as the second tap.
        rule.onNode(hasText("Enviar a revisión") and hasAnyAncestor(isDialog())).performClick()
        shows("Estado · Pendiente de revisión")
        // Once the preparation is pending, the submit button is gone, so it cannot be sent twice.
        assertFalse(present("Enviar a revisión"))
    }
}
