package mx.com.zenranor.hermano

import androidx.lifecycle.ViewModel
import org.json.JSONObject

// This excerpt holds the group, membership and chat actions of HermanoModel.
// Members declared in other parts of the class and used here:
//   val user: JSONObject?
//   private var preparing: Boolean
//   private var accountPanel: AccountPanel?
//   private var page: Page
//   var listing: JSONObject?
//   var groupDetail: JSONObject?
//   private var groupId: String?
//   val currentGroup: Group?
//   val groupAgreement: String?
//   var notice: String?
//   private fun run(action: suspend () -> Unit)
//   fun clearChat()
//   private fun clearGroup()
//   fun select(target: Page)
//   suspend fun loadPage()
//   private fun clearProfileEditor()
//   private suspend fun openPeerChat(peer: JSONObject?)
//   private suspend fun openChatTarget(target: ChatTarget)
class HermanoModel(private val api: AccountApi) : ViewModel() {

    fun openGroup(id: String) = run { clearGroup(); groupId = id; loadGroup() }
    private suspend fun loadGroup() {
        val id = requireNotNull(groupId)
        groupDetail = api.get("groups/$id")
    }

    fun exitGroup() = select(Page.GROUPS)

    fun joinGroup(id: String, rulesRevision: Int, accepted: Boolean) = run {
        val shown = currentGroup ?: return@run
        // Join needs consent, the same group and rules revision the user saw, permission to
        // request, and the agreement version matching the one posted below.
        if (!accepted || shown.id != id || shown.revision != rulesRevision ||
            !shown.canRequest || groupAgreement != "2026-10-22.grupos.v1"
        ) return@run
        // Reload so the join is only sent against the rules the user actually saw.
        loadGroup()
        val fresh = currentGroup ?: return@run
        // If the reload shows a different revision or join rights, nothing is posted and the user
        // must review again.
        if (fresh.revision != rulesRevision || !fresh.canRequest) {
            notice = "El grupo cambió. Revisa las reglas actualizadas antes de solicitar ingreso."
            return@run
        }
        val response = api.post(
            "groups/$id/join",
            json("agreementVersion" to "2026-10-22.grupos.v1", "accepted" to true)
        )
        // Cleared before reloading so a failed reload leaves no stale membership shown.
        groupDetail = null
        loadGroup()
        notice = if (response.optString("state") == "active") {
            "Tu membresía está activa."
        } else {
            "Solicitud registrada. El equipo revisará tu ingreso."
        }
    }

    fun leaveGroup() = run {
        val group = currentGroup ?: return@run
        if (!group.canLeave) return@run
        api.post("groups/${group.id}/leave", JSONObject())
        groupDetail = null
        loadGroup()
        // Uses the membership captured before leaving, so a pending request reads as cancelled.
        notice = if (group.membership == "pending") "Solicitud cancelada." else "Saliste del grupo."
    }

    fun blockGroupMember(id: String) = run {
        val detail = groupDetail ?: return@run
        val group = currentGroup
        // Blocking needs chat access and never targets the user's own account.
        if (group == null || group.canReadChat.not() || id == detail.getString("ownId")) return@run
        val isMember = detail.rows("members").any { it.getString("id") == id }
        if (!isMember) return@run
        api.post("community/blocks/$id", JSONObject())
        groupDetail = null
        loadGroup()
        notice = "Cuenta bloqueada."
    }

    fun openGroupChat() = run {
        val group = currentGroup ?: return@run
        if (!group.canReadChat) return@run
        openChatTarget(ChatTarget(group.id, group.name, true))
    }

    fun openMessageNotification(connectionId: String?) = run {
        if (user == null) return@run
        clearProfileEditor()
        clearChat()
        clearGroup()
        accountPanel = null
        preparing = false
        // Listing is reset so the lookup below only sees connections reloaded by loadPage.
        listing = null
        page = Page.INBOX
        loadPage()
        // Without a connection id the inbox is simply shown.
        if (connectionId == null) return@run
        // Only open the conversation if the connection is still available and active.
        val peer = listing?.rows("connections")?.firstOrNull {
            // Ids are compared ignoring case.
            it.optString("id").equals(connectionId, ignoreCase = true) &&
                it.optBoolean("available") && it.optString("state") == "active"
        }
        if (peer == null) {
            notice = "Esta conversación ya no está disponible."
            return@run
        }
        openPeerChat(peer)
    }

}
