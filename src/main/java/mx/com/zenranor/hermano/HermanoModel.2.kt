package mx.com.zenranor.hermano

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

data class ChatMessage(
    val id: Int,
    val body: String,
    val sentAt: String,
    val outgoing: Boolean,
    val readByOther: Boolean
)

data class ReportContext(
    val reportType: String,
    val targetId: Int
) {
    val requestBody: JSONObject
        get() = json(apiKey to targetId)

    /**
     * Any report type other than the two named ones is sent as a group id.
     */
    private val apiKey: String
        get() = when (reportType) {
            "conversation" -> "conversationId"
            "group_invite_listing" -> "listingId"
            else -> "groupId"
        }
}

data class VideoCallInvitation(
    val conversationId: Int,
    val callId: String,
    val displayName: String,
    val email: String,
    val responseUrl: String
)

class HermanoModel(
    private val api: AccountApi,
    val messageDeviceLock: Mutex
) : ViewModel() {
    var onSessionCleared: (() -> Unit)? = null

    /**
     * Every action runs on viewModelScope with the busy flag held until it ends. An expired
     * session wipes all state and returns to the login page, and any other exception becomes a
     * notice, using the fallback text when it has no message.
     */
    private fun run(action: suspend () -> Unit) {
        viewModelScope.launch {
            setBusy(true)
            try {
                action()
            } catch (_: SessionExpiredException) {
                clear()
                setAccessPage(AccessPage.LOGIN)
                setNotice("Tu sesión terminó. Vuelve a entrar para continuar.")
            } catch (error: Exception) {
                setNotice(error.message ?: "No se pudo completar la acción.")
            } finally {
                setBusy(false)
            }
        }
    }

    private suspend fun loadPage() {
        when (getPage()) {
            Page.HOME -> setListing(api.get("marketplace/feed").optJSONObject("listing"))
            Page.GROUPS -> {
                // The groups page always starts without a group agreement.
                setGroupAgreement(null)
                setListing(api.get("groups/feed").optJSONObject("listing"))
            }
            Page.CHATS -> setOverview(api.get("chats"))
            Page.NEXTIUM -> loadNextium()
            Page.ACCOUNT -> loadAccount()
        }
    }

    private suspend fun loadNextium() {
        setListing(api.get("nextium/feed").optJSONObject("listing"))
    }

    fun signIn(email: String, password: String) {
        run {
            setUser(api.login(email, password))
            loadPage()
        }
    }

    fun createAccount(name: String, lastName: String, email: String, password: String, confirmation: String) {
        run {
            val body = json(
                "givenName" to name,
                "familyName" to lastName,
                "email" to email,
                "password" to password,
                "passwordConfirmation" to confirmation
            )
            // Registration and login are separate calls. If login fails after registration
            // succeeds, the account exists but no user is set.
            api.post("auth/register", body)
            setUser(api.login(email, password))
            loadPage()
        }
    }

    fun requestRecovery(email: String) {
        run {
            api.post(
                "auth/verification/request",
                json(
                    "email" to email,
                    "purpose" to "password_reset"
                )
            )
        }
    }

    fun confirmRecovery(token: String, password: String, confirmation: String) {
        run {
            api.post(
                "auth/verification/confirm",
                json(
                    "token" to token,
                    "purpose" to "password_reset",
                    "password" to password,
                    "passwordConfirmation" to confirmation
                )
            )
            // This is reached only if the confirm call succeeds. On failure the user stays on the
            // current access page.
            setNotice("Tu contraseña se actualizó. Ya puedes usar tu correo y la nueva contraseña.")
            setAccessPage(AccessPage.LOGIN)
        }
    }

    fun requestVerification() {
        run {
            val user = getUser()
            // With no user, or an already verified email, nothing is sent and no notice appears.
            if (user != null && !user.optBoolean("emailVerified")) {
                api.post("auth/verification/request", JSONObject())
                setNotice("Revisa tu correo para verificar la cuenta. Cuando termines, vuelve y toca Actualizar.")
            }
        }
    }

    suspend fun updateMessageDevice(token: String, enabled: Boolean): Boolean {
        val response = api.post(
            if (enabled) "push/devices" else "push/devices/remove",
            json("token" to token, "environment" to "android")
        )
        // Removal always returns false, and enabling returns true only when the server confirms
        // it, so the result reads as "push is on now".
        return enabled && response.optBoolean("enabled")
    }

    suspend fun messageNotificationsAvailable(): Boolean {
        return api.get("push/status").optBoolean("androidEnabled")
    }

    fun signOut() {
        run {
            onSessionCleared?.invoke()
            // Local state is cleared even when logout throws. The error still reaches run and is
            // shown as a notice.
            try {
                api.logout()
            } finally {
                clear()
            }
        }
    }

    private fun clearChat() {
        setVideoStatus(null)
        setConversation(null)
        setMessages(emptyList())
        setCanSend(false)
        setHasOlder(false)
        setDraft("")
        setOutgoing(null)
    }

    private fun clear() {
        onSessionCleared?.invoke()
        clearChat()
        setUser(null)
        setProfile(null)
        clearProfileEditor()
        setPreparing(false)
        setPreparation(null)
        setAccountPanel(null)
        setOverview(null)
        setAccountNotices(null)
        setIncomingCalls(emptyList())
        setBlockedAccounts(null)
        setListing(null)
        clearGroup()
        setGroupAgreement(null)
        setPage(Page.HOME)
        setAccessPage(AccessPage.LOGIN)
    }

    private fun clearGroup() {
        setGroupId(null)
        setGroupDetail(null)
    }

    fun select(target: Page) {
        run {
            // Chat, group and listing are cleared before the page switches, so a failed load
            // leaves the new page empty rather than showing stale content.
            clearProfileEditor()
            clearChat()
            clearGroup()
            setListing(null)
            setPage(target)
            loadPage()
        }
    }

    // Reloads the open chat, else the open group, else the current page.
    fun refresh() {
        run {
            when {
                getConversation() != null -> loadChat()
                getGroupId() != null -> loadGroup()
                else -> loadPage()
            }
        }
    }

}
