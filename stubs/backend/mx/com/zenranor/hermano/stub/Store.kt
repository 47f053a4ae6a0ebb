/*
 * Stand-in for the Hermano API server, for tests and the start on this machine (in-memory,
 * seeded, HTTPS on localhost). This file holds the in-memory records, the seeded state that
 * reset() restores, and the JSON views that the replies are built from. Only HermanoBackend
 * touches a Store, always under its one lock.
 */
package mx.com.zenranor.hermano.stub

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests, connections and calls refer to accounts by id, and alias() shows GONE_ALIAS for any id
 * no longer in accounts. Messages for one connection or group share a single list under that id.
 * addMessage numbers each new message as the last sequence plus one, starting at 1, so page() can
 * cut the list by sequence. Every JSON view takes the viewer's account id to decide sides, such as
 * direction, peer, outbound or incoming. separate() ends matching active connections through
 * endConnection(), which also ends their ringing or accepted calls. It also cancels pending
 * requests, and each change raises that record's revision.
 */
internal const val PROFILE_VERSION = "2026-10-21.v1"
internal const val PHOTO_VERSION = "2026-10-28.photo.v1"
internal const val PREPARATION_VERSION = "2026-10-21.preparacion.v1"
internal const val CONNECTION_VERSION = "2026-10-21.conexiones.v1"
internal const val GROUP_VERSION = "2026-10-22.grupos.v1"
internal const val VIDEO_VERSION = "2026-10-28.video.v1"
internal const val TEAM_ALIAS = "Equipo Hermano"
internal const val GONE_ALIAS = "Cuenta eliminada"

/** Topic codes and the Spanish labels the app shows for them (Groups.kt, ProfileEditor.kt). */
internal val TOPIC_LABELS = linkedMapOf(
    "separation" to "Pérdida de pareja",
    "grief" to "Pérdida de un ser querido",
    "depression" to "Depresión",
    "addictions" to "Adicciones",
)

/** A thrown reply: status code plus the Spanish message the app shows. */
internal class Fail(val status: Int, override val message: String) : RuntimeException(message)

internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

private val random = SecureRandom()

/** 32 random bytes as base64url without padding: 43 characters of [A-Za-z0-9_-]. */
internal fun newToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

internal fun newId(): String = UUID.randomUUID().toString()

/** Seeded ids are stable across resets, so tests may keep them. */
internal fun seedId(name: String): String = UUID.nameUUIDFromBytes("hermano-stub:$name".toByteArray()).toString()

internal class Account(
    val id: String, val email: String, var password: String, var alias: String, var emailVerified: Boolean,
) {
    var profile: JSONObject? = null
    var photo: ByteArray? = null
    var inboxNotices = true
    var followupReminders = true
    var verificationMails = 0
    var application: Application? = null
    val completed get() = photo != null && profile?.optBoolean("completed") == true
}

internal class Application(val state: String, val statement: String, val limits: String, val decisionMessage: String = "")
internal class Session(val accountId: String, val expires: Instant)
internal class ConnRequest(
    val id: String, val from: String, val to: String, var state: String = "pending", var revision: Int = 1,
)
internal class Connection(val id: String, val a: String, val b: String, var state: String = "active") {
    fun has(account: String) = a == account || b == account
    fun peer(account: String) = if (a == account) b else a
}
internal class Message(
    val id: String, val sequence: Int, val sender: String, val text: String, val sentAt: Instant, val clientId: String?,
)
internal class Followup(val id: String, val owner: String, val connectionId: String, var mood: String?, var note: String)
internal class Membership(var state: String, var since: Int)
internal class Group(
    val id: String, val name: String, val topic: String, val description: String, val rules: String,
    var state: String, var revision: Int, val moderatorId: String?, val needsApproval: Boolean,
) {
    val members = LinkedHashMap<String, Membership>()
}
internal class VideoCall(val id: String, val connectionId: String, val caller: String, val callee: String) {
    var state = "ringing"
    var revision = 1
    var calleeConsented = false
    val live get() = state == "ringing" || state == "accepted"
}
internal class Report(
    val id: String, val by: String, val conversation: String, val message: String, val reason: String, val details: String,
)

internal class Store(var registrationMode: String) {
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, Session>()
    val requests = LinkedHashMap<String, ConnRequest>()
    val connections = LinkedHashMap<String, Connection>()
    /** Messages by connection id or group id, ascending by sequence. */
    val messages = HashMap<String, MutableList<Message>>()
    val followups = LinkedHashMap<String, Followup>()
    val groups = LinkedHashMap<String, Group>()
    /** Pairs (blocker, blocked). */
    val blocks = LinkedHashSet<Pair<String, String>>()
    val calls = LinkedHashMap<String, VideoCall>()
    val reports = ArrayList<Report>()
    /** Push device token -> owner account id. */
    val devices = LinkedHashMap<String, String>()
    val tokenRegistrations = HashMap<String, Int>()
    /** Invitation code -> used. */
    val invitations = HashMap<String, Boolean>()

    fun alias(id: String) = accounts[id]?.alias ?: GONE_ALIAS
    fun byEmail(email: String) = accounts.values.firstOrNull { it.email == email }
    fun blocked(x: String, y: String) = (x to y) in blocks || (y to x) in blocks
    fun activeBetween(x: String, y: String) = connections.values.any { it.state == "active" && it.has(x) && it.has(y) }
    fun pendingBetween(x: String, y: String) =
        requests.values.any { it.state == "pending" && (it.from == x && it.to == y || it.from == y && it.to == x) }

    fun addMessage(
        key: String, sender: String, text: String,
        at: Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS), clientId: String? = null,
    ): Message {
        val list = messages.getOrPut(key) { ArrayList() }
        return Message(newId(), (list.lastOrNull()?.sequence ?: 0) + 1, sender, text, at, clientId).also { list += it }
    }

    fun lastSequence(key: String) = messages[key]?.lastOrNull()?.sequence ?: 0

    /** Ends a connection and any call still ringing or accepted on it. */
    fun endConnection(c: Connection) {
        c.state = "ended"
        calls.values.filter { it.connectionId == c.id && it.live }.forEach { it.state = "ended"; it.revision++ }
    }

    /** Ends what links two accounts: active connections and pending requests (on block or erasure). */
    fun separate(x: String, y: String?) {
        connections.values.filter { it.state == "active" && it.has(x) && (y == null || it.has(y)) }.forEach(::endConnection)
        requests.values
            .filter { it.state == "pending" && (it.from == x || it.to == x) && (y == null || it.from == y || it.to == y) }
            .forEach { it.state = "cancelled"; it.revision++ }
    }

    // ---- JSON views -------------------------------------------------------------------------

    fun userJson(a: Account) = JSONObject().put("id", a.id).put("alias", a.alias).put("email", a.email)
        .put("emailVerified", a.emailVerified)

    fun requestJson(r: ConnRequest, viewer: String) = JSONObject().put("id", r.id)
        .put("alias", alias(if (r.from == viewer) r.to else r.from))
        .put("direction", if (r.from == viewer) "outgoing" else "incoming")
        .put("revision", r.revision).put("state", r.state)

    fun connectionJson(c: Connection, viewer: String) = JSONObject().put("id", c.id).put("alias", alias(c.peer(viewer)))
        .put("peerId", if (accounts.containsKey(c.peer(viewer))) c.peer(viewer) else JSONObject.NULL)
        .put("available", c.state == "active").put("state", c.state)

    fun messageJson(m: Message, viewer: String) = JSONObject().put("id", m.id).put("sequence", m.sequence)
        .put("text", m.text).put("outbound", m.sender == viewer).put("senderLabel", alias(m.sender))
        .put("sentAt", m.sentAt.toString())

    /** The newest 20 messages (before the given sequence, if any), ascending, plus hasMore. */
    fun page(list: List<Message>, before: Int?, viewer: String): JSONObject {
        val older = if (before == null) list else list.filter { it.sequence < before }
        val slice = older.takeLast(20)
        return JSONObject().put("messages", JSONArray(slice.map { messageJson(it, viewer) }))
            .put("hasMore", older.size > slice.size)
    }

    fun groupJson(g: Group, viewer: String) = JSONObject().put("id", g.id).put("name", g.name).put("topic", g.topic)
        .put("description", g.description).put("rules", g.rules).put("state", g.state).put("revision", g.revision)
        .put("moderatorAlias", g.moderatorId?.let { accounts[it]?.alias } ?: TEAM_ALIAS)
        .put("memberCount", g.members.values.count { it.state == "active" })
        .put("membership", g.members[viewer]?.let { JSONObject().put("state", it.state) } ?: JSONObject.NULL)
        .put("canManage", g.moderatorId == viewer)

    fun callJson(c: VideoCall, viewer: String) = JSONObject().put("id", c.id).put("state", c.state)
        .put("incoming", c.callee == viewer).put("revision", c.revision)
        .put("consented", if (c.caller == viewer) true else c.calleeConsented)

    fun videoStatus(c: Connection, viewer: String) = JSONObject().put("enabled", true)
        .put("canCall", c.state == "active").put("version", VIDEO_VERSION)
        .put("call", calls.values.lastOrNull { it.connectionId == c.id }?.let { callJson(it, viewer) } ?: JSONObject.NULL)

    companion object {
        /** A placeholder photo: only the JPEG start and end markers, which is all the server checks. */
        private val SEED_PHOTO = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())

        private fun profile(alias: String, role: String, topics: List<String>, share: Boolean, slots: List<String>) =
            JSONObject().put("alias", alias).put("role", role).put("topics", JSONArray(topics)).put("format", "individual")
                .put("availability", JSONArray(slots)).put("goal", "Hablar con alguien que entienda lo que vivo.")
                .put("experience", "").put("boundaries", "Prefiero escribir por las tardes.").put("shareTopics", share)
                .put("availabilityMatching", false).put("completed", true)

        /** The seeded state described at the top of HermanoBackend.kt. */
        fun seeded(mode: String) = Store(mode).apply {
            fun person(key: String, alias: String, password: String, verified: Boolean, role: String?,
                       topics: List<String> = emptyList(), share: Boolean = false) =
                Account(seedId("account:$key"), "$key@hermano.test", password, alias, verified).also { a ->
                    if (role != null) {
                        a.profile = profile(alias, role, topics, share, listOf("weekday_evening", "weekend_morning"))
                        a.photo = SEED_PHOTO
                    }
                    accounts[a.id] = a
                }
            val ana = person("ana", "Ana", "ana-clave-segura", true, "both", listOf("grief"), true)
            person("beto", "Beto", "beto-clave-segura", true, "support", listOf("separation"), true)
            val carla = person("carla", "Carla", "carla-clave-segura", true, "seek", listOf("depression"), false)
            val diego = person("diego", "Diego", "diego-clave-segura", true, "support", listOf("grief", "separation"), true)
            val elena = person("elena", "Elena", "elena-clave-segura", true, "both", listOf("addictions"), false)
            person("fer", "Fer", "fer-clave-segura1", false, null)

            val start = Instant.now().minus(Duration.ofDays(2)).truncatedTo(ChronoUnit.SECONDS)
            fun accepted(key: String, from: Account, to: Account, state: String) {
                requests[seedId("request:$key")] = ConnRequest(seedId("request:$key"), from.id, to.id, "accepted", 2)
                connections[seedId("connection:$key")] = Connection(seedId("connection:$key"), from.id, to.id, state)
            }
            accepted("ana-diego", diego, ana, "active")
            val diegoChat = seedId("connection:ana-diego")
            for (i in 1..25) {
                val sender = if (i % 2 == 1) diego else ana
                addMessage(diegoChat, sender.id, "Mensaje $i de ${sender.alias}.", start.plusSeconds(60L * i))
            }
            accepted("ana-elena", ana, elena, "ended")
            val elenaChat = seedId("connection:ana-elena")
            val earlier = start.minus(Duration.ofDays(5))
            addMessage(elenaChat, ana.id, "Hola Elena, gracias por aceptar.", earlier)
            addMessage(elenaChat, elena.id, "Con gusto. Fue bueno hablar contigo.", earlier.plusSeconds(600))
            requests[seedId("request:carla-ana")] = ConnRequest(seedId("request:carla-ana"), carla.id, ana.id)

            val grief = Group(seedId("group:duelo"), "Duelo acompañado", "grief",
                "Un espacio para hablar de la pérdida de un ser querido, a tu ritmo.",
                "Respeta los tiempos de cada persona. No compartas datos de otras personas. Sin consejos médicos.",
                "open", 1, diego.id, false)
            grief.members[diego.id] = Membership("active", 0)
            grief.members[ana.id] = Membership("active", 0)
            groups[grief.id] = grief
            addMessage(grief.id, diego.id, "Bienvenidas y bienvenidos. Aquí cada quien comparte a su ritmo.", start)
            addMessage(grief.id, ana.id, "Gracias por el espacio. Hoy fue un día difícil.", start.plusSeconds(300))
            addMessage(grief.id, diego.id, "Gracias por contarlo, Ana. Aquí estamos.", start.plusSeconds(600))
            val separation = seedId("group:separacion")
            groups[separation] = Group(separation, "Después de la separación", "separation",
                "Acompañamiento entre pares tras el fin de una relación de pareja.",
                "Habla desde tu experiencia. Nada de lo compartido sale del grupo. El equipo aprueba cada ingreso.",
                "open", 1, null, true)
            val addictions = seedId("group:adicciones")
            groups[addictions] = Group(addictions, "Adicciones: paso a paso", "addictions",
                "Un grupo para sostener la recuperación, un día a la vez.",
                "Sin juicios. No se comparten lugares ni contactos de consumo. El equipo aprueba cada ingreso.",
                "paused", 2, null, true)
        }
    }
}
