package mx.com.zenranor.hermano

import androidx.lifecycle.ViewModel
import java.util.UUID
import org.json.JSONObject

// The video decision flow, the older-messages loader, message editing, sending and
// reporting, and ending a chat.
// The members listed below are declared elsewhere in the class and are used here:
//   val videoStatus: JSONObject?
//   val conversation: ChatTarget?
//   var messages: List<JSONObject>
//   val canSend: Boolean
//   var draft: String
//   var outgoing: JSONObject?
//   val busy: Boolean
//   var notice: String
//   private fun run(action: suspend () -> Unit)
//   fun clearChat()
//   suspend fun loadPage()
//   private fun chatPath(): String
//   private suspend fun loadChat(before: Int?)
//   private suspend fun loadVideoStatus(id: String)
class HermanoModel(private val api: AccountApi = AccountApi()) : ViewModel() {

    fun decideVideo(action: String, expectedCall: String, revision: Int, accepted: Boolean) {
        run {
            val chat = conversation ?: return@run
            if (chat.group || !canSend) return@run
            // Status is reloaded first so the checks below run against the server's current call,
            // not a stale copy.
            loadVideoStatus(chat.id)
            val status = videoStatus ?: return@run
            if (!status.optBoolean("enabled") || !status.optBoolean("canCall") ||
                status.optString("version") != "2026-10-28.video.v1"
            ) return@run
            val call = status.optJSONObject("call")
            val state = call?.optString("state")
            val active = state == "ringing" || state == "accepted"
            if (action == "create") {
                if (!accepted || active) return@run
                api.post(
                    "video/connections/${chat.id}",
                    json(
                        "accepted" to true,
                        "consentVersion" to "2026-10-28.video.v1",
                    ),
                )
                loadVideoStatus(chat.id)
                return@run
            }
            val current = call ?: return@run
            // The call id and revision must match what the user saw, so a decision on a replaced
            // or changed call is dropped.
            if (!active || current.optString("id") != expectedCall ||
                current.optInt("revision") != revision
            ) return@run
            val incoming = state == "ringing" && current.optBoolean("incoming")
            // Accept needs an incoming ringing call plus consent. Decline needs an incoming
            // ringing call. End is refused only for an incoming ringing call.
            if (action !in setOf("accept", "decline", "end") ||
                action == "accept" && (!incoming || !accepted) ||
                action == "decline" && !incoming ||
                action == "end" && incoming
            ) return@run
            val body = json("action" to action, "revision" to revision)
            if (action == "accept") {
                body.put("accepted", true).put("consentVersion", "2026-10-28.video.v1")
            }
            api.post("video/$expectedCall/decision", body)
            loadVideoStatus(chat.id)
        }
    }

    fun older() {
        run {
            val oldest = messages.firstOrNull() ?: return@run
            loadChat(oldest.getInt("sequence"))
        }
    }

    fun edit(text: String) {
        // Edits are refused while a payload is pending, so a retry cannot diverge from the draft.
        // Text over 2000 characters is ignored, not truncated.
        if (outgoing == null && text.length <= 2000) {
            draft = text
        }
    }

    fun discard() {
        // Ignored while busy, so an in-flight send keeps its payload.
        if (!busy) {
            outgoing = null
            draft = ""
        }
    }

    fun send() {
        run {
            if (!canSend || draft.isBlank()) return@run
            // A pending payload is reused, so a retry resends the same clientId and text.
            val payload = outgoing ?: json(
                "clientId" to UUID.randomUUID().toString(),
                "text" to draft.trim(),
            )
            outgoing = payload
            try {
                val body = api.post(chatPath(), payload)
                val sent = body.getJSONObject("message")
                // distinctBy keeps the first copy of an id. Sorting by sequence keeps the oldest
                // message first, which older() relies on.
                messages = (messages + sent).distinctBy { it.getString("id") }.sortedBy {
                    it.getInt("sequence")
                }
                outgoing = null
                draft = ""
            } catch (error: ApiError) {
                // On 400 or 409 the payload is dropped, so the next send builds a new clientId
                // from the current draft. Other errors keep it for retry.
                if (error.status in setOf(400, 409)) {
                    outgoing = null
                }
                throw error
            }
        }
    }

    fun report(message: JSONObject, reason: String, details: String) {
        run {
            api.post(
                "${chatPath()}/${message.getString("id")}/report",
                json("reason" to reason, "details" to details.trim()),
            )
            notice = "Reporte enviado al equipo."
        }
    }

    fun endChat(block: Boolean) {
        run {
            val chat = conversation ?: return@run
            if (chat.group || block && chat.peerId == null) return@run
            api.post(
                if (block) "community/blocks/${chat.peerId}"
                else "connections/${chat.id}/end",
                JSONObject(),
            )
            clearChat()
            loadPage()
            notice = if (block) "Cuenta bloqueada." else "Conexión terminada."
        }
    }

}
