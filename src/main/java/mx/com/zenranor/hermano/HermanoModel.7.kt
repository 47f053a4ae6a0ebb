package mx.com.zenranor.hermano

import androidx.lifecycle.ViewModel
import java.io.IOException
import org.json.JSONObject

class HermanoModel : ViewModel() {
    private val api = AccountApi(BuildConfig.HERMANO_BACKEND_URL)

    fun openChat(peer: JSONObject) {
        run {
            // A JSON null peerId becomes null instead of a string.
            val peerId = peer.takeUnless { it.isNull("peerId") }?.getString("peerId")
            openChatTarget(ChatTarget(peer.getString("id"), peer.getString("alias"), false, peerId, peer.optBoolean("available")))
        }
    }

    private suspend fun openChatTarget(target: ChatTarget) {
        clearChat()
        conversation = target
        loadChat()
    }

    fun exitChat() {
        run {
            // Read before clearChat so the reload matches the chat being left.
            val group = conversation?.group == true
            clearChat()
            if (group) { setGroupDetail(null); loadGroup() } else loadPage()
        }
    }

    private fun chatPath() = requireNotNull(conversation).messagesPath

    private suspend fun loadChat(before: Int? = null) {
        val response = api.get(chatPath() + if (before == null) "" else "?before=$before")
        setMessages(
            rows(response, "messages").let { loaded ->
                // An older page goes in front of the loaded messages, without repeating ids
                if (before == null) loaded else (loaded + messages).distinctBy { it.getString("id") }
            }
        )
        setHasOlder(response.getBoolean("hasMore"))
        setCanSend(response.getBoolean("canSend"))
        // A chat that cannot send drops any draft and pending outgoing message.
        if (!canSend) {
            setDraft("")
            setOutgoing(null)
        }
    }

    suspend fun pollIncoming() {
        val account = user ?: return
        if (busy) return
        try {
            val calls = rows(api.get("video/incoming"), "calls")
            // Applies the result only if the same account is still signed in and nothing became
            // busy during the request, so a late response never overwrites newer state.
            if (user === account && !busy) setIncomingCalls(calls)
        } catch (e: IOException) {
            if (user === account && !busy) {
                setIncomingCalls(emptyList())
                // A 401 ends the session.
                if (e is ApiError && e.status == 401) clear()
            }
        }
    }

    fun reviewIncoming(id: String) {
        run {
            // Proceeds only for a call still listed as incoming and while no chat, profile edit,
            // account panel or group is open.
            if (incomingCalls.none { it.optString("connectionId") == id } || conversation != null || editingProfile || preparing || accountPanel != null || groupId != null) return@run
            val connections = api.get("connections")
            // Fetches connections again because the invitation may have been withdrawn since
            // polling.
            val connection = rows(connections, "connections").firstOrNull { it.optString("id") == id && it.optBoolean("available") }
            setIncomingCalls(emptyList())
            if (connection == null) setNotice("La invitación ya no está disponible.")
            else {
                setPage(Page.INBOX)
                setListing(connections)
                openChatTarget(ChatTarget(id, connection.getString("alias"), false, connection.takeUnless { it.isNull("peerId") }?.getString("peerId"), true))
                if (canSend) loadVideoStatus(id)
            }
        }
    }

    fun refreshVideo() = run {
        conversation?.takeIf { !it.group && canSend }?.let { loadVideoStatus(it.id) }
    }

    private suspend fun loadVideoStatus(id: String) {
        // Cleared first so the previous connection's status is not shown while this one loads.
        setVideoStatus(null)
        setVideoStatus(api.get("video/connections/$id"))
    }

}
