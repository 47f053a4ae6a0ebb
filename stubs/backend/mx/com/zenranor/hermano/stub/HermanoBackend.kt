/*
 * Stand-in for the Hermano API server, for tests and the start on this machine (in-memory,
 * seeded, HTTPS on localhost). It serves the JSON API that HermanoApi.kt calls, under /api/, with
 * the JDK's HttpsServer; every reply is computed from the state in this object, which changes as
 * the app acts. Store.kt holds the records and the seed, Api.kt the routes and handlers.
 *
 * Seeded state (reset() restores it; seeded ids are stable name-based UUIDs):
 *   Accounts, all @hermano.test, sign in with email + password:
 *   - ana@hermano.test / ana-clave-segura, "Ana": email verified, complete profile (role "both",
 *     topics ["grief"], shareTopics true), photo saved. Active connection with Diego holding 25
 *     messages that alternate senders (the first page has hasMore=true); an ended connection with
 *     Elena without followup (unrecordedConversations = 1); a pending request received from Carla
 *     (pendingRequests = 1); active member of "Duelo acompañado". Her suggestions: Beto and Elena.
 *   - beto@hermano.test / beto-clave-segura, "Beto": verified, complete profile (role "support",
 *     topics ["separation"], shareTopics true), photo; no relation to Ana.
 *   - carla@hermano.test / carla-clave-segura, "Carla": verified, complete profile (role "seek",
 *     topics not shared), photo; sent the pending request to Ana.
 *   - diego@hermano.test / diego-clave-segura, "Diego": verified, complete profile (role "support",
 *     topics ["grief","separation"] shared), photo; the active connection with Ana; active member
 *     and moderator of "Duelo acompañado".
 *   - elena@hermano.test / elena-clave-segura, "Elena": verified, complete profile (role "both"),
 *     photo; the ended connection with Ana (2 messages).
 *   - fer@hermano.test / fer-clave-segura1, "Fer": email NOT verified, no profile, no photo.
 *   Every account starts with both notice preferences on, no followups, no blocks, no preparation
 *   application, no push device. (A complete profile always has a photo: the server requires it.)
 *   Groups:
 *   - "Duelo acompañado" (grief, open, no approval needed): members Ana and Diego, moderator
 *     Diego, 3 messages.
 *   - "Después de la separación" (separation, open, approval needed): no members, moderator alias
 *     "Equipo Hermano".
 *   - "Adicciones: paso a paso" (addictions, paused): no members, "Equipo Hermano".
 *   Registration mode: "open" (or System property "hermano.stub.registration"); no invitations.
 */
package mx.com.zenranor.hermano.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object HermanoBackend {
    private val MODES = setOf("open", "invite", "closed")
    private val PATH = Regex("[A-Za-z0-9_/-]+")
    private const val MAX_BODY = 1_000_000

    /** Guards the state: every request is handled while holding it. */
    private val lock = Any()
    private var store = Store.seeded(defaultMode())
    private var api = Api(store)

    /** Guards starting and stopping, apart from the state so a stop never waits on a request. */
    private val lifecycle = Any()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private var port: Int? = null
    private var url: String? = null

    private fun defaultMode() = System.getProperty("hermano.stub.registration")?.takeIf { it in MODES } ?: "open"

    /**
     * Starts the server once (idempotent) on 127.0.0.1, port from system property
     * "hermano.stub.port" or 0 (any free port); on a restart after stop() it reuses the same port
     * and keeps its state. Sets System property "hermano.backend.url" to "https://localhost:PORT"
     * and returns that URL. TLS key: PKCS12 keystore at the path in System property
     * "server.keystore", password "changeit".
     */
    fun start(): String = synchronized(lifecycle) {
        url?.takeIf { server != null }?.let { return it }
        val tls = HttpsConfigurator(sslContext()) // before binding, so a missing keystore leaves no port taken
        val https = bind(port ?: System.getProperty("hermano.stub.port")?.toIntOrNull() ?: 0)
        https.setHttpsConfigurator(tls)
        https.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "hermano-stub").apply { isDaemon = true } }
        https.executor = pool
        https.start()
        server = https
        executor = pool
        port = https.address.port
        "https://localhost:${https.address.port}".also {
            url = it
            System.setProperty("hermano.backend.url", it)
        }
    }

    /** Stops listening (the state stays), so the app sees the server unreachable. */
    fun stop() = synchronized(lifecycle) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Back to the seeded state (all accounts, sessions, etc.). */
    fun reset() = synchronized(lock) {
        store = Store.seeded(defaultMode())
        api = Api(store)
    }

    /** "open" (default, or System property "hermano.stub.registration"), "invite", "closed". */
    var registrationMode: String
        get() = synchronized(lock) { store.registrationMode }
        set(value) {
            require(value in MODES) { "registrationMode must be one of $MODES" }
            synchronized(lock) { store.registrationMode = value }
        }

    /** Issues a new single-use invitation code (43 chars [A-Za-z0-9_-]). */
    fun newInvitation(): String = synchronized(lock) { newToken().also { store.invitations[it] = false } }

    /** A port just freed by stop() can stay busy for a moment; a fixed port is retried briefly. */
    private fun bind(wanted: Int): HttpsServer {
        var attempt = 0
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted), 64)
            } catch (e: BindException) {
                if (wanted == 0 || ++attempt >= 50) throw e
                Thread.sleep(100)
            }
        }
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("server.keystore")
            ?: error("System property server.keystore must name the PKCS12 keystore of the stub server")
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val cookies = ArrayList<String>()
        val reply = try {
            val uri = exchange.requestURI
            val path = uri.rawPath.orEmpty().removePrefix("/api/")
            if (!uri.rawPath.orEmpty().startsWith("/api/") || !PATH.matches(path)) fail(404, "No encontramos ese recurso.")
            val query = uri.rawQuery
            val before = when {
                query == null -> null
                query.startsWith("before=") ->
                    query.removePrefix("before=").toIntOrNull() ?: fail(400, "Parámetro before no válido.")
                else -> fail(400, "Parámetros no válidos.")
            }
            val request = Req(exchange.requestMethod, path.trimEnd('/').split('/'), before, body(exchange), token(exchange))
            val result = synchronized(lock) { api.dispatch(request) }
            cookies += request.setCookies
            result
        } catch (failure: Fail) {
            status = failure.status
            JSONObject().put("message", failure.message)
        } catch (failure: Exception) {
            status = 500
            JSONObject().put("message", "Ocurrió un error en el servidor. Intenta de nuevo.")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.apply {
            add("Content-Type", "application/json; charset=utf-8")
            add("Cache-Control", "no-store")
            cookies.forEach { add("Set-Cookie", it) }
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun body(exchange: HttpExchange): JSONObject {
        val bytes = exchange.requestBody.use { it.readNBytes(MAX_BODY + 1) }
        if (bytes.size > MAX_BODY) fail(400, "La solicitud es demasiado grande.")
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) return JSONObject()
        return runCatching { JSONObject(text) }.getOrNull() ?: fail(400, "El cuerpo de la solicitud no es JSON válido.")
    }

    private fun token(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("hermano_session=") }?.removePrefix("hermano_session=")
}
