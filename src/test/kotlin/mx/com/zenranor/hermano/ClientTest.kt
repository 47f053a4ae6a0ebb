/*
 * Tests HermanoApi against an in-process HTTPS server whose status, body and Set-Cookie reply are
 * fields each test sets before a call. The server records the Cookie header of every request, so
 * the tests can see which session, if any, the client sent. They cover which Set-Cookie values
 * login takes as a session, when a 401 makes the client stop sending it, how error replies become
 * ApiError, and which paths are refused before anything is sent.
 */
package mx.com.zenranor.hermano

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** HermanoApi against a scripted HTTPS server: each reply is set by the test, each Cookie header kept. */
class ClientTest {
    /**
     * By default the reply is 200 with a user named Ana and no cookie. A null entry in cookies
     * means that request carried no Cookie header.
     */
    private var status = 200
    private var reply = """{"user":{"alias":"Ana"}}"""
    private var setCookie: String? = null
    private val cookies = mutableListOf<String?>()
    /**
     * Port 0 lets the system pick a free port, which the client reads back from server.address.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val pw = "changeit".toCharArray()
        // The server certificate comes from the PKCS12 keystore named by the server.keystore
        // system property.
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("server.keystore")).use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pw) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/") { exchange ->
            // Read the body before replying: drained after the reply, it can pull the client's next
            // request on this keep-alive connection into the TLS buffer, where it is never answered.
            exchange.requestBody.use { it.readAllBytes() }
            // The fields are read on each request, so a change between calls applies to the next
            // reply. The length is given in bytes, not characters.
            cookies += exchange.requestHeaders.getFirst("Cookie")
            setCookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = HermanoApi("https://localhost:${server.address.port}")
    private val token = "t".repeat(43)
    /**
     * The accepted form: this name and token, Max-Age=3600, Path=/api, Secure and HttpOnly, with
     * no Domain. Each entry in the list below changes one of these.
     */
    private val valid = "hermano_session=$token; Max-Age=3600; Path=/api; Secure; HttpOnly"

    @After
    fun stop() = server.stop(0)

    private fun call(path: String) = runCatching { runBlocking { api.get(path) } }

    @Test
    fun keepsOnlyAValidSessionCookie() {
        listOf(
            valid.replace("hermano_session", "other"), valid.replace("; Secure", ""), valid.replace("; HttpOnly", ""),
            valid.replace("Path=/api", "Path=/"), "$valid; Domain=evil.example", valid.replace("3600", "0"),
            valid.replace(token, token.drop(1)),
        ).forEach {
            setCookie = it
            // Every variant is refused at login with the same IOException message, whichever part
            // is wrong.
            val failure = assertThrows(it, IOException::class.java) { runBlocking { api.login("ana@hermano.test", "clave") } }
            assertEquals(it, "El servidor no devolvió una sesión válida.", failure.message)
        }
        setCookie = valid
        // With a valid cookie, login succeeds even with spaces and capitals around the email, and
        // it returns the user object.
        assertEquals("Ana", runBlocking { api.login(" ANA@hermano.test ", "clave") }.getString("alias"))
        setCookie = null
        call("account")
        // The next request sends only name=token, without attributes, even though the server set
        // no cookie this time.
        assertEquals("hermano_session=$token", cookies.last())
    }

    @Test
    fun unauthorizedDropsTheSessionExceptOnIncomingCalls() {
        setCookie = valid
        runBlocking { api.login("ana@hermano.test", "clave") }
        setCookie = null
        status = 401
        reply = """{"message":"Inicia sesión."}"""
        // After a 401 on video/incoming the client still sends the session, but a 401 on account
        // drops it. Of the last three requests, the first two carry the cookie and the third has
        // none.
        val failure = call("video/incoming").exceptionOrNull() as ApiError
        assertEquals(401, failure.status)
        assertEquals("Inicia sesión.", failure.message)
        call("account")
        call("account")
        assertEquals(listOf("hermano_session=$token", "hermano_session=$token", null), cookies.takeLast(3))
    }

    @Test
    fun errorsAndPaths() {
        status = 409
        reply = "no es json"
        // A body that is not JSON gives an ApiError with the status and a generic message.
        val failure = call("groups").exceptionOrNull() as ApiError
        assertEquals(409, failure.status)
        assertEquals("No pudimos completar la solicitud. Intenta de nuevo.", failure.message)
        val sent = cookies.size
        // A parent segment, a non-numeric before, an unknown query key and an absolute URL each
        // throw IllegalArgumentException before sending; the unchanged cookie count shows that no
        // request reached the server.
        listOf("../account", "chat/1/messages?before=x", "groups?x=1", "https://otro.example/api").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { runBlocking { api.get(it) } }
        }
        assertEquals(sent, cookies.size)
        status = 200
        reply = "{}"
        // A numeric before on chat messages is allowed.
        assertNull(call("chat/1/messages?before=25").exceptionOrNull())
    }
}
