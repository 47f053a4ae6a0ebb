/*
 * Calls a JSON HTTPS API for the account layer. Each public suspend call moves to the IO
 * dispatcher and goes through the private request helper, which sends the stored session cookie
 * and turns non-2xx replies into ApiError. Only login sets the session, and only from a Set-Cookie
 * that passes strict checks; logout, account deletion and most 401 replies clear it. The session
 * field is volatile, so calls on other threads see the latest cookie.
 */
package mx.com.zenranor.hermano

import java.io.IOException
import java.net.HttpCookie
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HermanoApi(private val base: String = BuildConfig.HERMANO_BACKEND_URL) : AccountApi {
    @Volatile private var session: HttpCookie? = null

    override suspend fun login(email: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        val (body, cookies) = request(
            "auth/login",
            json("email" to email.trim().lowercase(), "password" to password),
        )
        val user = body.getJSONObject("user")
        // A cookie is kept only if it passes every check: the expected name, Secure, HttpOnly, the
        // /api path, no domain or the app's own, a positive max age, and a 43-character token.
        // Otherwise login throws IOException even after a 2xx reply.
        val cookie = cookies.firstOrNull {
            it.name == "hermano_session" &&
                it.secure &&
                it.isHttpOnly &&
                it.path == "/api" &&
                (it.domain == null || it.domain == "app.example") &&
                it.maxAge > 0 &&
                Regex("[A-Za-z0-9_-]{43}").matches(it.value)
        }
            ?: throw IOException("El servidor no devolvió una sesión válida.")
        session = cookie
        user
    }

    override suspend fun logout() {
        withContext(Dispatchers.IO) {
            // The finally block clears the session even when the logout request throws.
            try { request("auth/logout", JSONObject()) } finally { session = null }
        }
    }

    override suspend fun get(path: String) = withContext(Dispatchers.IO) { request(path).first }
    override suspend fun post(path: String, body: JSONObject) = withContext(Dispatchers.IO) {
        request(path, body).first.also { if (path == "account/delete") session = null }
    }
    override suspend fun put(path: String, body: JSONObject) = withContext(Dispatchers.IO) {
        request(path, body, "PUT").first
    }
    override suspend fun delete(path: String) = withContext(Dispatchers.IO) {
        request(path, method = "DELETE").first
    }

    private fun request(
        path: String,
        body: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
    ): Pair<JSONObject, List<HttpCookie>> {
        // Only letters, digits, underscore, slash and dash are allowed, plus an optional numeric
        // before query, so callers cannot add other URLs or parameters.
        require(path.matches(Regex("[A-Za-z0-9_/-]+(?:\\?before=[0-9]+)?")))
        val connection = URL("$base/api/$path").openConnection() as HttpsURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx reply goes to the error branch below.
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 20_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                session
                    ?.takeUnless(HttpCookie::hasExpired)
                    ?.let { setRequestProperty("Cookie", "${it.name}=${it.value}") }
                requestMethod = method
                if (method != "GET") setRequestProperty("Origin", base)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = connection.responseCode
            // A 401 drops the session, except on video/incoming, which keeps the cookie.
            if (status == 401 && path != "video/incoming") session = null
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val message = runCatching { JSONObject(text).opt("message") as? String }.getOrNull()
                throw ApiError(status, message ?: "No pudimos completar la solicitud. Intenta de nuevo.")
            }
            val cookies = connection.headerFields
                .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatten()
                .flatMap { runCatching { HttpCookie.parse(it) }.getOrDefault(emptyList()) }
            return (if (text.isBlank()) JSONObject() else JSONObject(text)) to cookies
        } finally {
            connection.disconnect()
        }
    }
}
