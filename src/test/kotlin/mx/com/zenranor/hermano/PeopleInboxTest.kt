/*
 * Covers finding people and the inbox of connection requests. Before sign-in, ask creates requests
 * through API sessions by looking up a suggestion by alias and sending it with the agreement
 * accepted, so the inbox starts with a known mix. The UI then filters by status, searches, and
 * accepts, rejects or cancels requests. Each outcome is checked from the other account's session
 * or through the pending count.
 */
package mx.com.zenranor.hermano

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PeopleInboxTest : AppScreens() {
    private fun ask(api: HermanoApi, alias: String) = runBlocking {
        // first throws if no suggestion has that alias, so the target must already be suggested to
        // the asking account.
        val id = api.get("connections/suggestions").rows("suggestions").first { it.getString("alias") == alias }.getString("id")
        api.post("connections/requests", json("targetId" to id, "agreementVersion" to "2026-10-21.conexiones.v1", "accepted" to true))
    }

    /**
     * The filter button shows the current choice, so the caller names both the current filter and
     * the new one.
     */
    private fun filter(from: String, to: String) { tap("Mostrar · $from"); tap(to) }

    @Test
    fun peopleSearchAndConnect() {
        signIn("ana@hermano.test", "ana-clave-segura")
        tap("Acompañantes")
        shows("Elena")
        // The query is padded, upper-case and accented, yet still matches, so the search trims and
        // ignores case and accents.
        type("Buscar", " BÉTO ")
        shows("Beto")
        assertFalse(present("Elena"))
        tap("Conectar")
        tap("Enviar solicitud")
        shows("Solicitud enviada. Puedes consultar su estado en Chats.")
        // Once a request has been sent, the person leaves the suggestions.
        assertFalse(present("Beto"))
        val received = runBlocking { other("beto@hermano.test", "beto-clave-segura").get("connections") }.rows("requests")
        // The recipient sees exactly one request, marked incoming.
        assertEquals(listOf("Ana incoming"), received.map { it.getString("alias") + " " + it.getString("direction") })
    }

    @Test
    fun inboxRequestsFiltersAndSearch() {
        ask(other("beto@hermano.test", "beto-clave-segura"), "Ana")
        ask(other("ana@hermano.test", "ana-clave-segura"), "Elena")
        signIn("ana@hermano.test", "ana-clave-segura")
        // Two pending: one from another seeded account plus the one sent above; the request this
        // account sent is outgoing and is not counted.
        shows("Solicitudes recibidas pendientes: 2")
        tap("Chats")
        shows("Solicitudes recibidas pendientes: 2")
        filter("Todo", "Enviadas")
        assertTrue(present("Cancelar solicitud") && !present("Aceptar") && !present("Abrir chat"))
        filter("Enviadas", "Recibidas")
        assertTrue(present("Carla") && present("Beto") && !present("Elena") && !present("Diego"))
        filter("Recibidas", "Activas")
        assertTrue(present("Diego") && !present("Elena") && !present("Carla"))
        filter("Activas", "Historial")
        assertTrue(present("Conversación cerrada") && !present("Diego"))
        filter("Historial", "Todo")
        type("Buscar", "CARLA")
        assertTrue(present("Carla") && !present("Beto") && !present("Diego"))
        tap("Aceptar")
        tap("Confirmar")
        shows("Conversación activa")
        val carla = runBlocking { other("carla@hermano.test", "carla-clave-segura").get("connections") }.rows("connections")
        // Accepting makes the connection active on both sides; the requester's list holds just
        // this account, marked available.
        assertEquals(listOf("Ana true"), carla.map { it.getString("alias") + " " + it.getBoolean("available") })
        type("Buscar", "beto")
        tap("Rechazar")
        tap("Confirmar")
        shows("Solicitud recibida · rechazada")
        type("Buscar", "elena")
        tap("Cancelar solicitud")
        tap("Confirmar")
        shows("Solicitud enviada · cancelada")
        // Accepted and rejected requests both leave the pending count, so 2 minus 2 gives 0.
        shows("Solicitudes recibidas pendientes: 0")
    }
}
