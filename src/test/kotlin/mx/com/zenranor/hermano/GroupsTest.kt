/*
 * Drives the group screens through signed-in scenarios and checks the Group rules directly. Each
 * UI test signs in through the inherited AppScreens helpers and moves through the catalog, a
 * group's detail and its chat. Where a result must be seen from another account, it opens a second
 * API session with other() and reads the server's rows. The request and confirm helpers fold the
 * repeated tick-then-request and button-then-dialog steps, while requestAndLeaveRules needs no UI
 * and exercises canRequest and canLeave for each membership value.
 */
package mx.com.zenranor.hermano

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupsTest : AppScreens() {
    /**
     * Ticks the single toggleable node, the rules agreement, before requesting; the resulting
     * notice differs by group, so the caller passes the text it expects.
     */
    private fun request(notice: String) {
        node("Leí las reglas", true)
        rule.onNode(isToggleable()).performClick()
        tap("Solicitar ingreso")
        shows(notice)
    }

    /**
     * Destructive actions take two taps, the action and then the dialog's confirming label, before
     * the notice appears.
     */
    private fun confirm(button: String, label: String, notice: String) {
        tap(button)
        tap(label)
        shows(notice)
    }

    @Test
    fun catalogSearchRequestAndCancel() {
        signIn("beto@hermano.test", "beto-clave-segura")
        tap("Grupos")
        shows("Pérdida de un ser querido · 2 miembros")
        shows("Responsable: Diego")
        type("Buscar por nombre o tema", "pareja")
        assertFalse(present("Duelo acompañado"))
        tap("Revisar condiciones")
        shows("El equipo aprueba cada ingreso.", true)
        request("Solicitud registrada. El equipo revisará tu ingreso.")
        tap("Volver a grupos")
        tap("Abrir grupo")
        confirm("Cancelar mi solicitud", "Confirmar", "Solicitud cancelada.")
        shows("Solicitar ingreso")
    }

    @Test
    fun memberChatsBlocksAndLeaves() {
        signIn("beto@hermano.test", "beto-clave-segura")
        tap("Grupos")
        tap("Revisar condiciones")
        request("Tu membresía está activa.")
        tap("Volver a grupos")
        tap("Abrir grupo")
        tap("Ver chat")
        type("Mensaje", "Hola, soy Beto.")
        tap("Enviar mensaje")
        val diego = other("diego@hermano.test", "diego-clave-segura")
        // Reads the group's messages as another member, so the check proves the text reached the
        // server and was not only shown locally; the sent text must be the last row.
        val seen = runBlocking { diego.get("groups/${model.groupId}/messages") }.rows("messages")
        assertEquals("Hola, soy Beto.", seen.last().getString("text"))
        tap("Volver al grupo")
        shows("Miembros")
        assertEquals(2, rule.onAllNodesWithText("Bloquear").fetchSemanticsNodes().size)
        confirm("Bloquear", "Confirmar bloqueo", "Cuenta bloqueada.")
        val me = other("beto@hermano.test", "beto-clave-segura")
        // A fresh session for the same account sees exactly one block, so the block was stored
        // server-side.
        assertEquals("Diego", runBlocking { me.get("community/blocks") }.rows("blocks").single().getString("alias"))
        confirm("Salir del grupo", "Confirmar", "Saliste del grupo.")
        // After leaving, membership reads left, which requestAndLeaveRules shows is a state that
        // may request again.
        assertEquals("left", model.currentGroup?.membership)
    }

    @Test
    fun requestAndLeaveRules() {
        fun group(state: String, membership: String?) =
            Group("g", "n", "t", "d", "r", state, 1, "m", membership, false, 0)
        // canRequest holds on an open group when there is no membership or it ended as left or
        // rejected; active, pending and expelled members cannot request, and a paused group
        // refuses even a newcomer.
        assertTrue(listOf(null, "left", "rejected").all { group("open", it).canRequest })
        assertFalse(listOf("active", "pending", "expelled").any { group("open", it).canRequest })
        assertFalse(group("paused", null).canRequest)
        // canLeave is true only while the membership is active or pending.
        assertEquals(listOf(true, true, false, false), listOf("active", "pending", "left", null).map { group("open", it).canLeave })
    }
}
