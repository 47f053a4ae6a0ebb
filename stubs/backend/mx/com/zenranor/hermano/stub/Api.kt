/*
 * Stand-in for the Hermano API server, for tests and the start on this machine (in-memory,
 * seeded, HTTPS on localhost). This file holds the route table and one handler per endpoint.
 * Each handler reads the Store, changes it and builds its reply from it; failures are thrown as
 * Fail(status, Spanish message). HermanoBackend calls dispatch under its lock.
 */
package mx.com.zenranor.hermano.stub

import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** One parsed request: path segments after /api/, the ?before= value, the JSON body, the session token. */
internal class Req(
    val method: String, val path: List<String>, val before: Int?, val body: JSONObject, val token: String?,
) {
    lateinit var me: Account
    val setCookies = ArrayList<String>()
}

/** The only routes that need no session. */
private val OPEN = setOf("auth/login", "auth/register", "auth/password/request", "pilot/registration")

private class Route(val method: String, pattern: String, val run: (Req, List<String>) -> JSONObject) {
    private val parts = pattern.split('/')
    val open = pattern in OPEN

    /** The "*" segments' values if the path fits the pattern, else null. */
    fun match(path: List<String>): List<String>? =
        if (path.size != parts.size || parts.indices.any { parts[it] != "*" && parts[it] != path[it] }) null
        else parts.indices.filter { parts[it] == "*" }.map { path[it] }
}

private const val SESSION_SECONDS = 30L * 24 * 3600
private const val EXPIRED_COOKIE = "hermano_session=; Max-Age=0; Path=/api; Secure; HttpOnly"
private const val CONNECTION_TERMS_CHANGED = "Los acuerdos de conexión cambiaron. Revísalos de nuevo."
private val EMAIL = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
private val ROLES = setOf("", "seek", "support", "both")
private val FORMATS = setOf("", "individual", "group", "either")
private val SLOTS = setOf(
    "weekday_morning", "weekday_afternoon", "weekday_evening", "weekend_morning", "weekend_afternoon", "weekend_evening",
)
private val MOODS = setOf("supported", "same", "difficult")
private val REASONS = setOf("harassment", "privacy", "unsafe", "other")

private fun JSONObject.str(key: String) = opt(key) as? String ?: ""
private fun JSONObject.flag(key: String) = opt(key) == true
private fun String.points() = codePointCount(0, length)
/** A JSON object from pairs; a null value is written as JSON null. */
private fun obj(vararg pairs: Pair<String, Any?>) =
    JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }
private fun list(items: List<JSONObject>) = JSONArray(items)

internal class Api(private val s: Store) {
    private val routes = listOf(
        Route("POST", "auth/login") { r, _ -> login(r) },
        Route("POST", "auth/logout") { r, _ -> s.sessions.remove(r.token); r.setCookies += EXPIRED_COOKIE; JSONObject() },
        Route("POST", "auth/register") { r, _ -> register(r.body) },
        Route("POST", "auth/password/request") { _, _ -> JSONObject() }, // neutral: same reply for any email
        Route("POST", "auth/verification/request") { r, _ -> r.me.verificationMails++; JSONObject() },
        Route("GET", "auth/me") { r, _ -> obj("user" to s.userJson(r.me)) },
        Route("GET", "pilot/registration") { _, _ -> obj("mode" to s.registrationMode) },
        Route("GET", "profile/me") { r, _ -> profileReply(r.me) },
        Route("PUT", "profile/me") { r, _ -> saveProfile(r.me, r.body) },
        Route("GET", "profile/photo") { r, _ -> photoReply(r.me) },
        Route("POST", "profile/photo") { r, _ -> savePhoto(r.me, r.body) },
        Route("DELETE", "profile/photo") { r, _ -> removePhoto(r.me) },
        Route("GET", "account") { r, _ -> overview(r.me) },
        Route("GET", "account/notices") { r, _ -> notices(r.me) },
        Route("POST", "account/preferences") { r, _ -> preferences(r.me, r.body) },
        Route("POST", "account/followups") { r, _ -> saveFollowup(r.me, r.body) },
        Route("DELETE", "account/followups/*") { r, p -> deleteFollowup(r.me, p[0]) },
        Route("POST", "account/delete") { r, _ -> erase(r) },
        Route("GET", "community/application") { r, _ -> applicationReply(r.me) },
        Route("POST", "community/application") { r, _ -> apply(r.me, r.body) },
        Route("GET", "community/blocks") { r, _ -> blocks(r.me) },
        Route("POST", "community/blocks/*") { r, p -> block(r.me, p[0]) },
        Route("DELETE", "community/blocks/*") { r, p -> s.blocks.remove(r.me.id to p[0]); JSONObject() },
        Route("GET", "connections") { r, _ -> connections(r.me.id) },
        Route("GET", "connections/suggestions") { r, _ -> suggestions(r.me) },
        Route("POST", "connections/requests") { r, _ -> sendRequest(r.me, r.body) },
        Route("POST", "connections/requests/*/cancel") { r, p -> cancelRequest(r.me.id, p[0]) },
        Route("POST", "connections/requests/*/rounds") { r, p -> answerRequest(r.me.id, p[0], r.body) },
        Route("POST", "connections/*/end") { r, p -> endConnection(r.me.id, p[0]) },
        Route("GET", "chat/*/messages") { r, p -> chatPage(r, chatAccess(r.me.id, p[0])) },
        Route("POST", "chat/*/messages") { r, p -> chatSend(r, chatAccess(r.me.id, p[0])) },
        Route("POST", "chat/*/messages/*/report") { r, p -> report(r, chatAccess(r.me.id, p[0]).id, p[1]) },
        Route("GET", "groups") { r, _ -> groups(r.me.id) },
        Route("GET", "groups/*") { r, p -> groupDetail(r.me.id, group(p[0])) },
        Route("POST", "groups/*/join") { r, p -> join(r.me, group(p[0]), r.body) },
        Route("POST", "groups/*/leave") { r, p -> leave(r.me.id, group(p[0])) },
        Route("GET", "groups/*/messages") { r, p -> groupMessages(r, p[0]) },
        Route("POST", "groups/*/messages") { r, p -> groupSend(r, p[0]) },
        // Not in the brief's list, but the app's report() sends a group chat's reports here.
        Route("POST", "groups/*/messages/*/report") { r, p -> report(r, groupAccess(r.me.id, p[0]).first.id, p[1]) },
        Route("GET", "video/incoming") { r, _ -> incomingCalls(r.me.id) },
        Route("GET", "video/connections/*") { r, p -> s.videoStatus(chatAccess(r.me.id, p[0]), r.me.id) },
        Route("POST", "video/connections/*") { r, p -> invite(r.me.id, p[0], r.body) },
        Route("POST", "video/*/decision") { r, p -> decideCall(r.me.id, p[0], r.body) },
        Route("GET", "push/status") { r, _ -> pushStatus(r.me.id) },
        Route("POST", "push/devices") { r, _ -> registerDevice(r.me.id, r.body) },
        Route("POST", "push/devices/remove") { r, _ -> removeDevice(r.me.id, r.body) },
    )

    fun dispatch(r: Req): JSONObject {
        val found = routes.mapNotNull { route -> route.match(r.path)?.let { route to it } }
        if (found.isEmpty()) fail(404, "No encontramos ese recurso.")
        val (route, params) = found.firstOrNull { it.first.method == r.method } ?: fail(405, "Método no permitido.")
        if (!route.open) {
            val session = r.token?.let { s.sessions[it] }?.takeIf { it.expires.isAfter(Instant.now()) }
            r.me = session?.let { s.accounts[it.accountId] } ?: fail(401, "Tu sesión terminó. Vuelve a entrar.")
        }
        return route.run(r, params)
    }

    // ---- Sessions and registration ------------------------------------------------------------

    private fun login(r: Req): JSONObject {
        val account = s.byEmail(email(r.body))
        if (account == null || account.password != r.body.str("password")) fail(401, "Correo o contraseña incorrectos.")
        val token = newToken()
        s.sessions[token] = Session(account.id, Instant.now().plusSeconds(SESSION_SECONDS))
        r.setCookies += "hermano_session=$token; Max-Age=$SESSION_SECONDS; Path=/api; Secure; HttpOnly"
        return obj("user" to s.userJson(account))
    }

    private fun email(b: JSONObject) = b.str("email").trim().lowercase()

    private fun register(b: JSONObject): JSONObject {
        when (s.registrationMode) {
            "closed" -> fail(403, "El registro está cerrado.")
            "open", "invite" -> Unit
            else -> fail(403, "El registro no está disponible por ahora.")
        }
        val alias = b.str("alias").trim()
        val email = email(b)
        val password = b.str("password")
        if (alias.points() !in 2..30) fail(400, "El apodo debe tener entre 2 y 30 caracteres.")
        if (email.length > 254 || !EMAIL.matches(email)) fail(400, "Escribe un correo electrónico válido.")
        if (password.points() !in 12..128) fail(400, "La contraseña debe tener entre 12 y 128 caracteres.")
        if (!b.flag("adultConsent")) fail(400, "Debes confirmar que tienes 18 años o más.")
        val code = b.str("invitationCode")
        if (s.registrationMode == "invite" && s.invitations[code] != false) {
            fail(400, "La invitación no es válida o ya se usó.")
        }
        if (s.byEmail(email) != null) fail(409, "Ya existe una cuenta con ese correo.")
        if (s.registrationMode == "invite") s.invitations[code] = true
        val account = Account(newId(), email, password, alias, false)
        s.accounts[account.id] = account
        return obj("user" to s.userJson(account))
    }

    // ---- Profile and photo ----------------------------------------------------------------------

    private fun profileReply(me: Account) =
        obj("profile" to me.profile?.put("alias", me.alias), "version" to PROFILE_VERSION)
    private fun photoReply(me: Account) = obj("hasPhoto" to (me.photo != null), "version" to PHOTO_VERSION)

    private fun strings(b: JSONObject, key: String, allowed: Set<String>): List<String> {
        val array = b.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.opt(it) as? String ?: "" }.distinct()
            .onEach { if (it !in allowed) fail(400, "Hay una opción no válida en el perfil.") }
    }

    private fun saveProfile(me: Account, b: JSONObject): JSONObject {
        if (b.str("consentVersion") != PROFILE_VERSION) fail(409, "Los acuerdos cambiaron. Acepta los vigentes.")
        if (!b.flag("accepted")) fail(400, "Debes aceptar los acuerdos de participación.")
        val alias = b.str("alias").trim()
        if (alias.points() !in 2..30) fail(400, "El apodo debe tener entre 2 y 30 caracteres.")
        val role = b.str("role")
        val format = b.str("format")
        if (role !in ROLES || format !in FORMATS) fail(400, "Hay una opción no válida en el perfil.")
        val topics = strings(b, "topics", TOPIC_LABELS.keys)
        val slots = strings(b, "availability", SLOTS)
        val goal = b.str("goal").trim()
        val experience = b.str("experience").trim()
        val boundaries = b.str("boundaries").trim()
        if (goal.length > 500 || experience.length > 1000 || boundaries.length > 500) {
            fail(400, "Alguna respuesta es demasiado larga.")
        }
        val completed = b.flag("completed")
        if (completed && (role.isEmpty() || me.photo == null)) {
            fail(409, "Para completar el perfil necesitas elegir cómo participar y guardar una foto.")
        }
        me.alias = alias
        me.profile = obj("alias" to alias, "role" to role, "topics" to JSONArray(topics), "format" to format,
            "availability" to JSONArray(slots), "goal" to goal, "experience" to experience,
            "boundaries" to boundaries, "shareTopics" to b.flag("shareTopics"),
            "availabilityMatching" to b.flag("availabilityMatching"), "completed" to completed)
        return profileReply(me)
    }

    private fun savePhoto(me: Account, b: JSONObject): JSONObject {
        if (b.str("consentVersion") != PHOTO_VERSION) fail(409, "El aviso de la foto cambió. Acepta el vigente.")
        if (!b.flag("accepted")) fail(400, "Debes autorizar el uso de tu foto.")
        val bytes = runCatching { Base64.getDecoder().decode(b.str("image")) }.getOrNull()
            ?: fail(400, "La foto no se pudo leer.")
        if (bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            fail(400, "La foto debe ser una imagen JPEG.")
        }
        if (bytes.size > 500_000) fail(400, "La foto supera los 500000 bytes.")
        me.photo = bytes
        return photoReply(me)
    }

    /** Without a photo the profile is no longer complete. */
    private fun removePhoto(me: Account): JSONObject {
        me.photo = null
        me.profile?.put("completed", false)
        return photoReply(me)
    }

    // ---- Account: followups, notices, preferences, erasure -----------------------------------

    private fun overview(me: Account) = obj(
        "preferences" to obj("inboxNotices" to me.inboxNotices, "followupReminders" to me.followupReminders),
        "connections" to list(s.connections.values.filter { it.has(me.id) }.reversed().map { s.connectionJson(it, me.id) }),
        "followups" to list(s.followups.values.filter { it.owner == me.id }.map(::followupJson)),
    )

    /** A missing mood is left out (put with null removes the key). */
    private fun followupJson(f: Followup) =
        JSONObject().put("id", f.id).put("connectionId", f.connectionId).put("mood", f.mood).put("note", f.note)

    private fun notices(me: Account): JSONObject {
        val pending = s.requests.values.count { it.to == me.id && it.state == "pending" }
        val unrecorded = s.connections.values.count { c ->
            c.has(me.id) && c.state == "ended" && s.followups.values.none { it.owner == me.id && it.connectionId == c.id }
        }
        return obj("pendingRequests" to if (me.inboxNotices) pending else 0,
            "unrecordedConversations" to if (me.followupReminders) unrecorded else 0)
    }

    private fun preferences(me: Account, b: JSONObject): JSONObject {
        val inbox = b.opt("inboxNotices") as? Boolean
        val reminders = b.opt("followupReminders") as? Boolean
        if (inbox == null || reminders == null) fail(400, "Indica ambas preferencias de avisos.")
        me.inboxNotices = inbox
        me.followupReminders = reminders
        return obj("preferences" to obj("inboxNotices" to inbox, "followupReminders" to reminders))
    }

    private fun saveFollowup(me: Account, b: JSONObject): JSONObject {
        val connection = s.connections[b.str("connectionId")]?.takeIf { it.has(me.id) }
            ?: fail(404, "No encontramos esa conversación.")
        val mood = b.str("mood").ifEmpty { null }
        val note = b.str("note").trim()
        if (mood != null && mood !in MOODS) fail(400, "Elige un estado de ánimo válido.")
        if (note.length > 500) fail(400, "La nota puede tener hasta 500 caracteres.")
        if (mood == null && note.isEmpty()) fail(400, "Escribe una nota o elige cómo te sentiste.")
        val followup = s.followups.values.firstOrNull { it.owner == me.id && it.connectionId == connection.id }
            ?.also { it.mood = mood; it.note = note }
            ?: Followup(newId(), me.id, connection.id, mood, note).also { s.followups[it.id] = it }
        return obj("followup" to followupJson(followup))
    }

    private fun deleteFollowup(me: Account, id: String): JSONObject {
        if (s.followups[id]?.owner != me.id) fail(404, "No encontramos ese seguimiento.")
        s.followups.remove(id)
        return JSONObject()
    }

    private fun erase(r: Req): JSONObject {
        val me = r.me
        if (r.body.str("confirmation") != "ELIMINAR MI CUENTA" || !r.body.flag("understood")) {
            fail(400, "Escribe ELIMINAR MI CUENTA y confirma que entiendes el alcance.")
        }
        if (r.body.str("password") != me.password) fail(403, "La contraseña no es correcta.")
        s.separate(me.id, null)
        s.sessions.values.removeIf { it.accountId == me.id }
        s.devices.values.removeIf { it == me.id }
        s.followups.values.removeIf { it.owner == me.id }
        s.blocks.removeIf { it.first == me.id || it.second == me.id }
        s.groups.values.forEach { it.members.remove(me.id) }
        s.accounts.remove(me.id)
        r.setCookies += EXPIRED_COOKIE
        return obj("status" to "completed")
    }

    // ---- Community: preparation and blocks ----------------------------------------------------

    private fun applicationReply(me: Account) = obj("version" to PREPARATION_VERSION, "application" to me.application?.let {
        obj("state" to it.state, "statement" to it.statement, "limits" to it.limits,
            "decisionMessage" to it.decisionMessage)
    })

    private fun apply(me: Account, b: JSONObject): JSONObject {
        if (!me.emailVerified) fail(403, "Verifica tu correo antes de enviar la preparación.")
        if (b.str("preparationVersion") != PREPARATION_VERSION) fail(409, "La preparación cambió. Revisa la vigente.")
        if (!b.flag("accepted") || !b.flag("shareWithReviewers")) {
            fail(400, "Debes aceptar la preparación y autorizar el envío al equipo.")
        }
        val statement = b.str("statement").trim()
        val limits = b.str("limits").trim()
        if (statement.points() !in 20..1200) fail(400, "Cuenta qué te mueve a acompañar en 20 a 1200 caracteres.")
        if (limits.points() !in 10..500) fail(400, "Describe tus límites en 10 a 500 caracteres.")
        if (me.application?.state.let { it != null && it != "draft" && it != "rejected" }) {
            fail(409, "Tu solicitud ya fue enviada.")
        }
        me.application = Application("pending", statement, limits)
        return applicationReply(me)
    }

    private fun blocks(me: Account) = obj("blocks" to list(s.blocks.filter { it.first == me.id }.map {
        JSONObject().put("id", it.second).put("alias", s.alias(it.second))
    }))

    private fun block(me: Account, id: String): JSONObject {
        val target = s.accounts[id] ?: fail(404, "No encontramos esa cuenta.")
        if (target.id == me.id) fail(400, "No puedes bloquear tu propia cuenta.")
        s.blocks += me.id to target.id
        s.separate(me.id, target.id)
        return obj("blocked" to JSONObject().put("id", target.id).put("alias", target.alias))
    }

    // ---- Connections ------------------------------------------------------------------------

    private fun connections(me: String): JSONObject {
        val mine = s.requests.values.filter { it.from == me || it.to == me }.reversed()
        return obj("agreementVersion" to CONNECTION_VERSION,
            "requests" to list(mine.filter { it.state == "pending" }.map { s.requestJson(it, me) }),
            "connections" to list(s.connections.values.filter { it.has(me) }.reversed().map { s.connectionJson(it, me) }),
            "history" to list(mine.filter { it.state == "rejected" || it.state == "cancelled" }
                .map { s.requestJson(it, me) }))
    }

    private fun suggestions(me: Account): JSONObject {
        val can = me.emailVerified && me.completed
        val reason = when {
            !me.emailVerified -> "Verifica tu correo para poder conectar con otras personas."
            !me.completed -> "Completa tu perfil y guarda una foto para poder conectar con otras personas."
            else -> "Estas personas tienen su perfil completo y pueden recibir tu solicitud."
        }
        val people = if (!can) emptyList() else s.accounts.values.filter {
            it.id != me.id && it.emailVerified && it.completed && !s.blocked(me.id, it.id) &&
                !s.pendingBetween(me.id, it.id) && !s.activeBetween(me.id, it.id)
        }
        return obj("canRequest" to can, "reason" to reason, "suggestions" to list(people.map { a ->
            val profile = a.profile!!
            val codes = profile.optJSONArray("topics") ?: JSONArray()
            val labels = (0 until codes.length()).map { TOPIC_LABELS[codes.optString(it)] ?: "Acompañamiento" }
            // Topics are left out unless that person shares them.
            JSONObject().put("id", a.id).put("alias", a.alias)
                .put("topics", if (profile.optBoolean("shareTopics")) JSONArray(labels) else null)
        }))
    }

    private fun sendRequest(me: Account, b: JSONObject): JSONObject {
        if (b.str("agreementVersion") != CONNECTION_VERSION) fail(409, CONNECTION_TERMS_CHANGED)
        if (!b.flag("accepted")) fail(400, "Debes aceptar los acuerdos de conexión.")
        val target = s.accounts[b.str("targetId")] ?: fail(404, "No encontramos a esa persona.")
        if (target.id == me.id) fail(400, "No puedes enviarte una solicitud.")
        if (!me.emailVerified || !me.completed) {
            fail(403, "Verifica tu correo y completa tu perfil para enviar solicitudes.")
        }
        if (s.blocked(me.id, target.id) || !target.emailVerified || !target.completed) {
            fail(403, "No es posible enviar una solicitud a esta persona.")
        }
        if (s.pendingBetween(me.id, target.id) || s.activeBetween(me.id, target.id)) {
            fail(409, "Ya hay una solicitud pendiente o una conexión activa con esta persona.")
        }
        val request = ConnRequest(newId(), me.id, target.id).also { s.requests[it.id] = it }
        return obj("request" to s.requestJson(request, me.id))
    }

    private fun request(me: String, id: String): ConnRequest {
        val request = s.requests[id] ?: fail(404, "No encontramos esa solicitud.")
        if (request.from != me && request.to != me) fail(403, "Esta solicitud no es tuya.")
        return request
    }

    private fun cancelRequest(me: String, id: String): JSONObject {
        val request = request(me, id)
        if (request.from != me) fail(403, "Solo quien envió la solicitud puede cancelarla.")
        if (request.state != "pending") fail(409, "Esta solicitud ya no está pendiente.")
        request.state = "cancelled"
        request.revision++
        return obj("request" to s.requestJson(request, me))
    }

    private fun answerRequest(me: String, id: String, b: JSONObject): JSONObject {
        val request = request(me, id)
        if (request.to != me) fail(403, "Solo quien recibió la solicitud puede responderla.")
        val action = b.str("action")
        if (b.str("round") != "background" || action != "accept" && action != "reject") fail(400, "Respuesta no válida.")
        if (b.str("agreementVersion") != CONNECTION_VERSION) fail(409, CONNECTION_TERMS_CHANGED)
        if (request.state != "pending") fail(409, "Esta solicitud ya no está pendiente.")
        if (action == "accept" && s.activeBetween(request.from, request.to)) fail(409, "Ya tienen una conexión activa.")
        request.state = if (action == "accept") "accepted" else "rejected"
        request.revision++
        val connection = if (action != "accept") null
        else Connection(newId(), request.from, request.to).also { s.connections[it.id] = it }
        return obj("request" to s.requestJson(request, me), "connection" to connection?.let { s.connectionJson(it, me) })
    }

    private fun endConnection(me: String, id: String): JSONObject {
        val connection = chatAccess(me, id)
        if (connection.state != "active") fail(409, "Esta conversación ya terminó.")
        s.endConnection(connection)
        return obj("connection" to s.connectionJson(connection, me))
    }

    // ---- Messages ---------------------------------------------------------------------------

    private fun chatAccess(me: String, id: String): Connection {
        val connection = s.connections[id] ?: fail(404, "No encontramos esa conversación.")
        if (!connection.has(me)) fail(403, "No participas en esta conversación.")
        return connection
    }

    private fun chatPage(r: Req, c: Connection) =
        s.page(s.messages[c.id].orEmpty(), r.before, r.me.id).put("canSend", c.state == "active")

    private fun chatSend(r: Req, c: Connection) =
        send(r, c.id, c.state == "active", "Esta conversación ya no admite mensajes.")

    /** Idempotent by clientId: a retry gets the message it already created. */
    private fun send(r: Req, key: String, canSend: Boolean, closed: String): JSONObject {
        val clientId = r.body.str("clientId").trim()
        if (clientId.isEmpty() || clientId.length > 100) fail(400, "Falta el identificador del mensaje.")
        val earlier = s.messages[key]?.firstOrNull { it.sender == r.me.id && it.clientId == clientId }
        if (earlier != null) return obj("message" to s.messageJson(earlier, r.me.id))
        val text = r.body.str("text").trim()
        if (text.isEmpty() || text.length > 2000) fail(400, "El mensaje debe tener entre 1 y 2000 caracteres.")
        if (!canSend) fail(409, closed)
        return obj("message" to s.messageJson(s.addMessage(key, r.me.id, text, clientId = clientId), r.me.id))
    }

    private fun report(r: Req, key: String, messageId: String): JSONObject {
        val message = s.messages[key]?.firstOrNull { it.id == messageId } ?: fail(404, "No encontramos ese mensaje.")
        if (message.sender == r.me.id) fail(400, "No puedes reportar tus propios mensajes.")
        val reason = r.body.str("reason")
        val details = r.body.str("details").trim()
        if (reason !in REASONS) fail(400, "Elige un motivo de reporte válido.")
        if (details.length !in 10..1000) fail(400, "Explica el motivo en 10 a 1000 caracteres.")
        val report = Report(newId(), r.me.id, key, message.id, reason, details).also { s.reports += it }
        return obj("report" to JSONObject().put("id", report.id))
    }

    // ---- Groups -----------------------------------------------------------------------------

    private fun group(id: String) = s.groups[id] ?: fail(404, "No encontramos ese grupo.")

    private fun groupDetail(me: String, g: Group): JSONObject {
        val active = g.members[me]?.state == "active"
        val members = if (!active) emptyList() else g.members.filterValues { it.state == "active" }.keys.map {
            val role = if (it == g.moderatorId) "Moderación" else "Miembro"
            JSONObject().put("id", it).put("alias", s.alias(it)).put("role", role)
        }
        return obj("group" to s.groupJson(g, me), "ownId" to me, "members" to list(members))
    }

    private fun join(me: Account, g: Group, b: JSONObject): JSONObject {
        if (b.str("agreementVersion") != GROUP_VERSION) fail(409, "Los acuerdos de grupos cambiaron. Revísalos de nuevo.")
        if (!b.flag("accepted")) fail(400, "Debes aceptar las reglas del grupo.")
        if (!me.emailVerified || !me.completed) { // a complete profile implies a saved photo
            fail(403, "Para ingresar necesitas correo verificado, foto y perfil completo.")
        }
        val current = g.members[me.id]?.state
        if (current == "expelled") fail(403, "Tu acceso a este grupo fue retirado.")
        if (current == "active" || current == "pending") fail(409, "Ya tienes una membresía o una solicitud en este grupo.")
        if (g.state != "open") fail(409, "Este grupo no recibe solicitudes por ahora.")
        val state = if (g.needsApproval) "pending" else "active"
        g.members[me.id] = Membership(state, s.lastSequence(g.id))
        return obj("state" to state)
    }

    private fun leave(me: String, g: Group): JSONObject {
        val membership = g.members[me]
        when (membership?.state) {
            "active" -> {
                if (g.moderatorId == me) fail(409, "La persona responsable no puede salir del grupo.")
                membership.state = "left"
            }
            "pending" -> g.members.remove(me)
            else -> fail(409, "No tienes una membresía activa ni una solicitud pendiente.")
        }
        return obj("membership" to g.members[me]?.let { JSONObject().put("state", it.state) })
    }

    /** Members read the messages sent since they became active. */
    private fun groupAccess(me: String, id: String): Pair<Group, Membership> {
        val g = group(id)
        val membership = g.members[me]?.takeIf { it.state == "active" }
            ?: fail(403, "Solo los miembros activos pueden ver y enviar mensajes.")
        return g to membership
    }

    private fun groupMessages(r: Req, id: String): JSONObject {
        val (g, membership) = groupAccess(r.me.id, id)
        val visible = s.messages[id].orEmpty().filter { it.sequence > membership.since }
        return s.page(visible, r.before, r.me.id).put("canSend", g.state == "open")
    }

    private fun groupSend(r: Req, id: String) =
        send(r, id, groupAccess(r.me.id, id).first.state == "open", "Este grupo no admite mensajes por ahora.")

    // ---- Video calls --------------------------------------------------------------------------

    private fun incomingCalls(me: String) = obj("calls" to list(s.calls.values.filter {
        it.callee == me && it.state == "ringing" && s.connections[it.connectionId]?.state == "active"
    }.map { JSONObject().put("connectionId", it.connectionId).put("callId", it.id).put("alias", s.alias(it.caller)) }))

    private fun groups(me: String) =
        obj("agreementVersion" to GROUP_VERSION, "groups" to list(s.groups.values.map { s.groupJson(it, me) }))

    private fun invite(me: String, id: String, b: JSONObject): JSONObject {
        val connection = chatAccess(me, id)
        checkVideoConsent(b)
        if (connection.state != "active") fail(409, "La conexión ya no está activa.")
        if (s.calls.values.any { it.connectionId == id && it.live }) fail(409, "Ya hay una videollamada en curso.")
        VideoCall(newId(), id, me, connection.peer(me)).also { s.calls[it.id] = it }
        return s.videoStatus(connection, me)
    }

    private fun decideCall(me: String, id: String, b: JSONObject): JSONObject {
        val call = s.calls[id] ?: fail(404, "No encontramos esa videollamada.")
        if (call.caller != me && call.callee != me) fail(403, "No participas en esta videollamada.")
        val connection = s.connections.getValue(call.connectionId)
        if ((b.opt("revision") as? Number)?.toInt() != call.revision) {
            fail(409, "La videollamada cambió. Actualiza para ver su estado.")
        }
        when (b.str("action")) {
            "accept", "decline" -> {
                if (call.callee != me) fail(403, "Solo quien recibe la invitación puede responderla.")
                if (call.state != "ringing") fail(409, "La invitación ya no está disponible.")
                if (b.str("action") == "accept") {
                    checkVideoConsent(b)
                    call.state = "accepted"
                    call.calleeConsented = true
                } else call.state = "declined"
            }
            "end" -> {
                if (!call.live) fail(409, "La videollamada ya terminó.")
                if (call.state == "ringing" && call.caller != me) fail(403, "Para no aceptar la invitación, recházala.")
                call.state = "ended"
            }
            else -> fail(400, "Acción no válida.")
        }
        call.revision++
        return s.videoStatus(connection, me)
    }

    private fun checkVideoConsent(b: JSONObject) {
        if (b.str("consentVersion") != VIDEO_VERSION) fail(409, "El aviso de videollamada cambió. Revísalo de nuevo.")
        if (!b.flag("accepted")) fail(400, "Debes aceptar el aviso de videollamada.")
    }

    // ---- Push devices -------------------------------------------------------------------------

    private fun pushStatus(me: String) = obj("androidEnabled" to true, "enabled" to (me in s.devices.values))

    private fun registerDevice(me: String, b: JSONObject): JSONObject {
        val token = b.str("token").trim()
        if (token.isEmpty() || token.length > 4096) fail(400, "Falta el identificador del dispositivo.")
        if (b.str("environment") != "android") fail(400, "Entorno de avisos no válido.")
        s.devices[token] = me
        val count = (s.tokenRegistrations[token] ?: 0) + 1
        s.tokenRegistrations[token] = count
        return obj("enabled" to true, "registrations" to count)
    }

    private fun removeDevice(me: String, b: JSONObject): JSONObject {
        val token = b.str("token").trim()
        if (s.devices[token] == me) s.devices.remove(token)
        return obj("enabled" to false)
    }

}
