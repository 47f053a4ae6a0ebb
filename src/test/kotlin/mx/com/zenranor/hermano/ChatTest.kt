/*
 * Tests chat, reporting, ending and blocking a connection, and video invitations, with Diego
 * signed in to the app while Ana acts through her own HermanoApi. The helpers read the server's
 * side through Ana's client (the Ana–Diego connection, its messages and its current call), so the
 * checks cover what the server stored, not only what the screen shows. The last test builds a
 * HermanoModel directly over an AccountApi wrapper that records POST paths and can lose one reply.
 * It checks that a resent message is stored once and that the two video decisions tried there post
 * nothing.
 */
package mx.com.zenranor.hermano

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import mx.com.zenranor.hermano.stub.HermanoBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class ChatTest : AppScreens() {
    /**
     * Lazy, so Ana logs in on first use, after the AppScreens rules have started the server, and
     * not when the test class is built.
     */
    private val ana by lazy { other("ana@hermano.test", "ana-clave-segura") }
    /**
     * Looks the connection up again on every use, by Diego's alias, so changes such as ending it
     * are seen.
     */
    private fun link() = runBlocking { ana.get("connections") }.rows("connections").first { it.getString("alias") == "Diego" }
    private fun texts() = runBlocking { ana.get("chat/${link().getString("id")}/messages") }.rows("messages").map { it.getString("text") }
    private fun call() = runBlocking { ana.get("video/connections/${link().getString("id")}") }.getJSONObject("call")
    /**
     * Ana invites Diego to video with the current VIDEO_AGREEMENT consent, and the new call is
     * returned.
     */
    private fun invite() = runBlocking {
        ana.post("video/connections/${link().getString("id")}", json("accepted" to true, "consentVersion" to VIDEO_AGREEMENT))
    }.getJSONObject("call")
    /**
     * Clicks the first toggleable node on screen; the video test calls this before accepting or
     * inviting.
     */
    private fun check() = rule.onAllNodes(isToggleable())[0].performClick()
    private fun signIn() = signIn("diego@hermano.test", "diego-clave-segura")

    @Test
    @Config(qualifiers = "w320dp-h1400dp") // wider, a text field in a dialog never idles (robolectric#8460)
    fun chatMessagesSendReportEndAndBlock() {
        signIn()
        tap("Chats")
        tap("Abrir chat")
        // Opening shows the newest page, whose oldest message is Ana's sixth. Loading earlier
        // messages brings the count to 25 and removes the button, so no older page is left.
        shows("Mensaje 25 de Diego.")
        assertEquals("Mensaje 6 de Ana.", model.messages.first().getString("text"))
        tap("Cargar mensajes anteriores")
        shows("Mensaje 1 de Diego.")
        assertEquals(25, model.messages.size)
        assertFalse(present("Cargar mensajes anteriores"))
        // A message made only of spaces leaves Enviar mensaje disabled.
        type("Mensaje", "   ")
        node("Enviar mensaje").assertIsNotEnabled()
        type("Mensaje", "Hola, Ana")
        tap("Enviar mensaje")
        assertTrue("Hola, Ana" in texts())
        // With the server stopped, the send fails and the text is kept. After a restart,
        // Reintentar envío stores it exactly once.
        HermanoBackend.stop()
        type("Mensaje", "Sigo aquí")
        tap("Enviar mensaje")
        shows("No pudimos comunicarnos con Hermano. Intenta de nuevo.")
        HermanoBackend.start()
        tap("Reintentar envío")
        assertEquals(1, texts().count { it == "Sigo aquí" })
        // Descartar after a failed send empties the draft, and nothing reaches the server.
        HermanoBackend.stop()
        type("Mensaje", "Borrador")
        tap("Enviar mensaje")
        HermanoBackend.start()
        tap("Descartar")
        assertEquals("", model.draft)
        assertFalse("Borrador" in texts())
        tap("Reportar a Hermano")
        type("Explicación", "Comparte datos de otra persona.")
        tap("Enviar")
        shows("Reporte enviado al equipo.")
        tap("Terminar conexión")
        tap("Confirmar")
        shows("Conexión terminada.")
        // After ending, the server holds the connection as ended, and the chat can still be opened
        // to block the account.
        assertEquals("ended", link().getString("state"))
        tap("Abrir chat")
        tap("Bloquear cuenta")
        tap("Confirmar")
        shows("Cuenta bloqueada.")
        // Read through a fresh login as Diego, the account that did the blocking.
        val blocks = runBlocking { other("diego@hermano.test", "diego-clave-segura").get("community/blocks") }
        assertEquals(listOf("Ana"), blocks.rows("blocks").map { it.getString("alias") })
    }

    @Test
    fun videoBannerJoinAcceptDeclineAndEnd() {
        signIn()
        invite()
        // The banner is not there at first. Advancing the main looper 30 s lets the app check for
        // calls, and the banner then appears.
        assertFalse(present("Tienes una invitación a videollamada."))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.waitUntil(10_000) { present("Tienes una invitación a videollamada.") }
        tap("Unirme")
        shows("Te invitan a una videollamada.")
        check()
        tap("Aceptar videollamada")
        shows("Invitación aceptada. Abre la conversación en la web y toca «Entrar a videollamada».")
        // Cancelar invitación leaves the call ended on the server.
        tap("Cancelar invitación")
        assertEquals("ended", call().getString("state"))
        invite()
        // The second invitation is fetched with Actualizar, without advancing the looper, and is
        // then declined.
        tap("Actualizar")
        tap("Rechazar")
        assertEquals("declined", call().getString("state"))
        // After consent is ticked, Diego invites Ana, and Ana's incoming list holds just that one
        // call.
        check()
        tap("Invitar a videollamada")
        shows("Esperando la respuesta de la otra persona.")
        assertEquals(1, runBlocking { ana.get("video/incoming") }.rows("calls").size)
        tap("Cancelar invitación")
        assertEquals("ended", call().getString("state"))
    }

    @Test
    fun sendRetryAndVideoGuards() {
        val real = HermanoApi()
        val posts = mutableListOf<String>()
        var lose = false
        // real does the network work. The wrapper forwards everything to it except post, which
        // records each path; when lose is set, post lets the request reach the server and then
        // throws IOException, once.
        val m = HermanoModel(object : AccountApi by real {
            override suspend fun post(path: String, body: JSONObject): JSONObject {
                posts += path
                return real.post(path, body).also { if (lose) { lose = false; throw IOException("lost reply") } }
            }
        })
        // Like AppScreens.idle, but it waits on this model, which is not the activity's.
        fun done() = rule.waitUntil(10_000) { rule.waitForIdle(); !m.busy }
        runBlocking { real.login("diego@hermano.test", "diego-clave-segura") }
        m.openChat(link())
        done()
        m.edit("Una sola vez")
        // The first send is stored on the server but its reply is lost, so the model enters
        // retrying. The second send adds nothing, so the text appears once and retrying clears.
        lose = true
        m.send(); done()
        assertTrue(m.retrying)
        m.send(); done()
        assertEquals(1, texts().count { it == "Una sola vez" })
        assertFalse(m.retrying)
        val first = invite()
        // Ana ends the first call and then opens a second one. With posts cleared, accepting the
        // ended call at revision 1 and the second call at revision 2 sends no POST, and the second
        // call stays ringing.
        runBlocking { ana.post("video/${first.getString("id")}/decision", json("action" to "end", "revision" to 1)) }
        val second = invite()
        posts.clear()
        m.decideVideo("accept", first.getString("id"), 1, true); done()
        m.decideVideo("accept", second.getString("id"), 2, true); done()
        assertEquals(emptyList<String>(), posts)
        assertEquals("ringing", call().getString("state"))
        // Once Ana ends the connection, a send fails with the server's refusal message, and no
        // retry is offered.
        runBlocking { ana.post("connections/${link().getString("id")}/end", JSONObject()) }
        m.edit("Tarde")
        m.send(); done()
        assertFalse(m.retrying)
        assertEquals("Esta conversación ya no admite mensajes.", m.error)
    }
}
