package mx.com.zenranor.hermano

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class HermanoModel(private val api: AccountApi = HermanoApi()) : ViewModel() {
    private var onSessionCleared: (() -> Unit)? = null
    var accessPage by mutableStateOf(AccessPage.LOGIN)
        private set
    var registrationMode by mutableStateOf<String?>(null)
        private set
    var accountCreated by mutableStateOf(false)
        private set
    var recoveryRequested by mutableStateOf(false)
        internal set
    var user by mutableStateOf<JSONObject?>(null)
        private set
    var profile by mutableStateOf<JSONObject?>(null)
        private set
    var preparing by mutableStateOf(false)
        private set
    var preparation by mutableStateOf<JSONObject?>(null)
        private set
    var accountPanel by mutableStateOf<AccountPanel?>(null)
        private set
    var accountNotices by mutableStateOf<JSONObject?>(null)
        private set
    var videoStatus by mutableStateOf<JSONObject?>(null)
        private set
    var incomingCalls by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var overview by mutableStateOf<JSONObject?>(null)
        private set
    var blockedAccounts by mutableStateOf<List<JSONObject>?>(null)
        internal set
    var editingProfile by mutableStateOf(false)
        private set
    var profileDraft by mutableStateOf<ProfileDraft?>(null)
        internal set
    var profileVersion by mutableStateOf<String?>(null)
        private set
    var photoStatus by mutableStateOf<JSONObject?>(null)
        internal set
    var page by mutableStateOf(Page.HOME)
        private set
    var listing by mutableStateOf<JSONObject?>(null)
        internal set
    var groupDetail by mutableStateOf<JSONObject?>(null)
        internal set
    var groupId by mutableStateOf<String?>(null)
        private set
    var groupAgreement by mutableStateOf<String?>(null)
        private set
    var conversation by mutableStateOf<ChatTarget?>(null)
        private set
    var messages by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var canSend by mutableStateOf(false)
        private set
    var hasOlder by mutableStateOf(false)
        private set
    var draft by mutableStateOf("")
        private set
    private var outgoing by mutableStateOf<JSONObject?>(null)
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var notice by mutableStateOf<String?>(null)
        internal set
    private val messageDeviceLock = Mutex()

    /**
     * Parsed again from groupDetail on every read, so it always matches the latest detail.
     */
    val currentGroup: Group?
        get() = groupDetail?.getJSONObject("group")?.let { Group.parse(it) }

    val retrying: Boolean
        get() = outgoing != null

    // Runs one action at a time, clearing the previous error and notice first.
    private fun run(action: suspend () -> Unit) {
        // A call made while another action is running is dropped, not queued, so callers must not
        // rely on every request being sent.
        if (busy) return
        busy = true
        error = null
        notice = null
        viewModelScope.launch {
            try {
                action()
            } catch (e: Exception) {
                // Any exception from the action, including a failed cast or a missing JSON key,
                // ends up here as the visible error message.
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // Switches the public access page and resets registration and recovery state.
    fun openAccess(target: AccessPage) {
        // Ignored while an action runs or once a user is signed in.
        if (busy || user != null) return
        error = null
        notice = null
        accessPage = target
        registrationMode = null
        accountCreated = false
        recoveryRequested = false
        // Opening registration starts a mode lookup, since register() does nothing until the mode
        // is known.
        if (target == AccessPage.REGISTER) checkRegistration()
    }

    // Loads the registration mode offered by the server.
    fun checkRegistration() = run {
        registrationMode = (api.get("pilot/registration") as JSONObject).getString("mode")
    }

    // Validates the active mode locally and sends only the fields it defines.
    fun register(alias: String, email: String, password: String, invitation: String, adult: Boolean) = run {
        // Returns without posting until checkRegistration has stored a mode.
        val mode = registrationMode ?: return@run
        if (!validRegistration(mode, alias, email, password, invitation, adult)) return@run
        val body = json(
            "alias" to alias.trim(),
            "email" to normalizedEmail(email),
            "password" to password,
            "adultConsent" to adult,
        )
        // The invitation code is sent only in "invite" mode; a null code makes requireNotNull
        // throw, which run reports as the error.
        if (mode == "invite") body.put("invitationCode", requireNotNull(invitationCode(invitation)))
        api.post("auth/register", body)
        // Set only after the post returns without throwing.
        accountCreated = true
    }

}
