/*
 * Holds the app's screen state for a Compose UI and drives it through calls to an AccountApi,
 * covering sign-in and registration, profile editing, account panels, groups, chats and video
 * calls. Most public actions go through run, which starts one coroutine at a time, turns API
 * failures into error text and drops the session or the innermost open object on 401, 403 or 404.
 * State is layered: a chat sits inside a group or page, and clearChat, clearGroup,
 * clearProfileEditor and clear reset those layers from the inside out. ReportContext builds the
 * body of a report request.
 */
package mx.com.zenranor.hermano

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import mx.com.zenranor.hermano.requestRecovery as requestPasswordRecovery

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
    /**
     * Pairs targetId with a key that depends on reportType, e.g. ReportContext("conversation", 7)
     * gives conversationId 7 and ReportContext("group_invite_listing", 3) gives listingId 3; any
     * other type falls back to groupId.
     */
    val requestBody: JSONObject
        get() = json(apiKey to targetId)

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

/**
 * The api is injectable so another AccountApi can replace the default HermanoApi.
 */
class HermanoModel(internal val api: AccountApi = HermanoApi()) : ViewModel() {
    /**
     * Invoked by clear() and also at the start of signOut, before logout is attempted.
     */
    var onSessionCleared: (() -> Unit)? = null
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
    /**
     * Payload of a send that has not yet succeeded; while it is set, edit ignores changes and send
     * reuses it, keeping the same clientId.
     */
    private var outgoing by mutableStateOf<JSONObject?>(null)
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var notice by mutableStateOf<String?>(null)
        internal set
    val messageDeviceLock = Mutex()

    /**
     * Parsed again on every read; null only when no group detail is loaded.
     */
    val currentGroup: Group?
        get() = groupDetail?.getJSONObject("group")?.let { Group.parse(it) }

    val retrying: Boolean
        get() = outgoing != null

    // Runs one action at a time, clearing the previous error and notice first.
    private fun run(action: suspend () -> Unit) {
        // A second action started while one is running is dropped, not queued; busy is set before
        // launch so the guard holds at once.
        if (busy) return
        busy = true
        error = null
        notice = null
        viewModelScope.launch {
            try {
                action()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: ApiError) {
                // The error text is assigned after clear(), which leaves error untouched, so the
                // message survives the session reset.
                if (failure.status == 401) clear()
                // On 403/404 the object currently shown is dropped so the screen
                // falls back to the level above it.
                if (failure.status == 403 || failure.status == 404) {
                    // Checked from the innermost view outward. A 404 inside a group chat clears
                    // the chat and the group detail but keeps groupId, so refresh reloads the
                    // group.
                    when {
                        accountPanel == AccountPanel.BLOCKS -> blockedAccounts = null
                        editingProfile -> {
                            profileDraft = null
                            photoStatus = null
                        }
                        conversation?.group == true -> {
                            clearChat()
                            groupDetail = null
                        }
                        conversation != null -> clearChat()
                        groupId != null -> groupDetail = null
                        else -> listing = null
                    }
                }
                error = failure.message
            } catch (failure: Exception) {
                // Any other failure, including a missing JSON field, leaves state as it was and
                // shows a generic message.
                error = "No pudimos comunicarnos con Hermano. Intenta de nuevo."
            } finally {
                // Runs on success, failure and cancellation alike, so busy can't stay stuck on.
                busy = false
            }
        }
    }

    // Switches the public access page and resets registration and recovery state.
    fun openAccess(target: AccessPage) {
        // Ignored while an action runs or once someone is signed in.
        if (busy || user != null) return
        error = null
        notice = null
        accessPage = target
        registrationMode = null
        accountCreated = false
        recoveryRequested = false
        // Called after busy was checked false, so its run call is not dropped.
        if (target == AccessPage.REGISTER) checkRegistration()
    }

    // Loads the registration mode offered by the server.
    fun checkRegistration() = run {
        // If the response has no mode, getString throws, registrationMode stays null and register
        // does nothing.
        registrationMode = api.get("pilot/registration").getString("mode")
    }

    // Validates the active mode locally and sends only the fields it defines.
    fun register(alias: String, email: String, password: String, invitation: String, adult: Boolean) = run {
        // Returns silently until the mode has loaded or when local validation fails.
        val mode = registrationMode ?: return@run
        if (!validRegistration(mode, alias, email, password, invitation, adult)) return@run
        val body = json(
            "alias" to alias.trim(),
            "email" to normalizedEmail(email),
            "password" to password,
            "adultConsent" to adult,
        )
        // Only invite mode adds the code; a null code would throw here and reach run as the
        // generic error.
        if (mode == "invite") body.put("invitationCode", requireNotNull(invitationCode(invitation)))
        api.post("auth/register", body)
        // No sign-in follows; the user must log in from the access page.
        accountCreated = true
    }

    private suspend fun loadNextium() {
        // optJSONObject leaves listing null when the feed has no listing object.
        listing = api.get("nextium/feed").optJSONObject("listing")
    }

    fun signIn(email: String, password: String) {
        run {
            user = api.login(email, password)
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
            // Registration and login are separate calls; if login fails the account already exists
            // but user stays null and the error is shown.
            api.post("auth/register", body)
            user = api.login(email, password)
            loadPage()
        }
    }

    fun requestRecovery(email: String) {
        run {
            // Sets no notice and leaves recoveryRequested unchanged.
            api.post(
                "auth/verification/request",
                json(
                    "email" to email,
                    "purpose" to "password_reset"
                )
            )
        }
    }

    /**
     * The import alias is needed because inside this class a plain requestRecovery call would
     * resolve to the member function above.
     */
    fun recoverPassword(email: String) = run { requestPasswordRecovery(email) }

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
            notice = "Tu contraseña se actualizó. Ya puedes usar tu correo y la nueva contraseña."
            // Reached only after the confirm call succeeds, so a failure keeps the recovery form
            // open.
            accessPage = AccessPage.LOGIN
        }
    }

    fun requestVerification() {
        run {
            val user = user
            // Verified accounts are skipped silently; unlike the password reset request, no email
            // goes in the body.
            if (user != null && !user.optBoolean("emailVerified")) {
                api.post("auth/verification/request", JSONObject())
                notice = "Revisa tu correo para verificar la cuenta. Cuando termines, vuelve y toca Actualizar."
            }
        }
    }

    /**
     * Not wrapped in run, so errors and concurrency are the caller's to handle. Returns true only
     * when enabling and the server answers enabled; removal always returns false.
     */
    suspend fun updateMessageDevice(token: String, enabled: Boolean): Boolean {
        val response = api.post(
            if (enabled) "push/devices" else "push/devices/remove",
            json("token" to token, "environment" to "android")
        )
        return enabled && response.optBoolean("enabled")
    }

    /**
     * Also outside run: failures propagate to the caller.
     */
    suspend fun messageNotificationsAvailable(): Boolean {
        return api.get("push/status").optBoolean("androidEnabled")
    }

    fun signOut() {
        run {
            onSessionCleared?.invoke()
            // Local state is cleared even when logout throws. The error still reaches run and is
            // shown on screen.
            try {
                api.logout()
            } finally {
                clear()
            }
        }
    }

    /**
     * Resets only the chat layer, dropping the unsent draft and any pending payload along with the
     * video status.
     */
    internal fun clearChat() {
        videoStatus = null
        conversation = null
        messages = emptyList()
        canSend = false
        hasOlder = false
        draft = ""
        outgoing = null
    }

    /**
     * Leaves error and notice alone, so a message set by the caller, as in eraseAccount, still
     * shows after the reset.
     */
    internal fun clear() {
        onSessionCleared?.invoke()
        clearChat()
        user = null
        profile = null
        clearProfileEditor()
        preparing = false
        preparation = null
        accountPanel = null
        overview = null
        accountNotices = null
        incomingCalls = emptyList()
        blockedAccounts = null
        listing = null
        clearGroup()
        groupAgreement = null
        page = Page.HOME
        accessPage = AccessPage.LOGIN
    }

    private fun clearGroup() {
        groupId = null
        groupDetail = null
    }

    /**
     * Drops every nested view before switching page, so the new page always opens at its top
     * level.
     */
    fun select(target: Page) {
        run {
            clearProfileEditor()
            clearChat()
            clearGroup()
            listing = null
            page = target
            loadPage()
        }
    }

    // Reloads the open chat, else the open group, else the current page.
    fun refresh() {
        run {
            when {
                conversation != null -> loadChat()
                groupId != null -> loadGroup()
                else -> loadPage()
            }
        }
    }

    /**
     * On HOME the account notices and incoming calls are optional: other I/O failures leave them
     * empty, while a 401 ApiError is rethrown so run clears the session.
     */
    internal suspend fun loadPage() {
        when (page) {
            Page.HOME -> { // Inicio doubles as the perfil
                user = api.get("auth/me").getJSONObject("user")
                val body = api.get("profile/me")
                profile = body.optJSONObject("profile")
                // Reset before the request so a failed fetch doesn't leave stale notices on
                // screen.
                accountNotices = null
                try {
                    accountNotices = api.get("account/notices")
                } catch (error: IOException) {
                    if (error is ApiError && error.status == 401) throw error
                }
                incomingCalls = emptyList()
                try {
                    val incoming = api.get("video/incoming")
                    incomingCalls = incoming.rows("calls")
                } catch (error: IOException) {
                    if (error is ApiError && error.status == 401) throw error
                }
            }
            Page.PEOPLE -> listing = api.get("connections/suggestions")
            Page.INBOX -> listing = api.get("connections")
            Page.GROUPS -> {
                val raw = api.get("groups")
                // Stored for joinGroup, which refuses to join unless it matches GROUP_AGREEMENT; a
                // missing version throws and the listing is not replaced.
                groupAgreement = raw.getString("agreementVersion")
                listing = raw
            }
        }
    }
    fun openPreparation() = run {
        if (user == null) return@run
        preparing = true
        // Cleared first so the screen shows loading; if the fetch fails, preparing stays true with
        // no preparation.
        preparation = null
        preparation = api.get("community/application")
    }
    fun closePreparation() {
        // Not run through run, so it refuses while busy rather than racing an in-flight submit.
        if (busy) return
        preparing = false
        preparation = null
        error = null
        notice = null
    }
    fun submitPreparation(
        statement: String,
        limits: String,
        accepted: Boolean,
        shared: Boolean,
    ) = run {
        // Every guard returns silently: no form, no user, closed panel, unverified email, a state
        // that forbids submitting or invalid fields.
        val current = preparation ?: return@run
        val user = user ?: return@run
        if (!preparing || !user.optBoolean("emailVerified")) return@run
        if (!maySubmitPreparation(current)) return@run
        if (!validPreparation(statement, limits, accepted, shared)) return@run
        val body = json(
            "statement" to statement.trim(),
            "limits" to limits.trim(),
            "preparationVersion" to PREPARATION_VERSION,
            "accepted" to accepted,
            "shareWithReviewers" to shared,
        )
        // The server response replaces the shown application, so its new state appears without
        // another fetch.
        preparation = api.post("community/application", body)
        notice = "Solicitud enviada al equipo para revisión."
    }
    private suspend fun loadOverview() {
        // Nulled first so a failed reload shows no outdated overview.
        overview = null
        overview = api.get("account")
    }
    fun refreshFollowup() = run {
        if (accountPanel == AccountPanel.FOLLOWUP) loadOverview()
    }
    fun openAccountPanel(target: AccountPanel) = run {
        if (user == null) return@run
        accountPanel = target
        blockedAccounts = null
        if (target == AccountPanel.BLOCKS) loadBlocks()
        if (target == AccountPanel.FOLLOWUP) loadOverview()
    }
    fun backFromAccountPanel() = run {
        // DATA closes the panel; any other panel, or none, goes back to DATA. Closing reloads the
        // current page below.
        accountPanel = when (accountPanel) {
            AccountPanel.DATA -> null
            else -> AccountPanel.DATA
        }
        blockedAccounts = null
        overview = null
        error = null
        if (accountPanel == null) loadPage()
    }

    fun savePreferences(inbox: Boolean, reminders: Boolean) = run {
        // Only acts from the follow-up panel with an overview loaded. accountNotices is then
        // dropped and only refilled by loadPage on HOME.
        if (accountPanel != AccountPanel.FOLLOWUP || overview == null) return@run
        accountNotices = null
        api.post("account/preferences", json(
            "inboxNotices" to inbox,
            "followupReminders" to reminders,
        ))
        loadOverview()
        notice = "Preferencias guardadas."
    }
    fun saveFollowup(connectionId: String, mood: String, note: String) = run {
        if (accountPanel != AccountPanel.FOLLOWUP) return@run
        val overview = overview ?: return@run
        // Unknown connection ids and an invalid mood or note are dropped without a message.
        if (overview.rows("connections")?.any { it.getString("id") == connectionId } != true || !validFollowup(mood, note)) return@run
        val body = json("connectionId" to connectionId, "note" to note.trim())
        // An empty mood is left out of the body.
        if (mood.isNotEmpty()) body.put("mood", mood)
        api.post("account/followups", body)
        loadOverview()
        notice = "Seguimiento guardado."
    }
    fun deleteFollowup(id: String) = run {
        if (accountPanel != AccountPanel.FOLLOWUP) return@run
        val overview = overview ?: return@run
        if (overview.rows("followups")?.any { it.getString("id") == id } != true) return@run
        api.delete("account/followups/$id")
        loadOverview()
        notice = "Seguimiento eliminado."
    }
    fun refreshBlocks() = run { if (accountPanel == AccountPanel.BLOCKS) loadBlocks() }
    private suspend fun loadBlocks() { blockedAccounts = api.get("community/blocks").rows("blocks") }
    fun unblock(id: String) = run {
        val current = blockedAccounts ?: return@run
        if (accountPanel != AccountPanel.BLOCKS || current.none { it.getString("id") == id }) return@run
        api.delete("community/blocks/$id")
        // Removed locally before the reload, so if loadBlocks fails the list still shows the
        // unblock.
        blockedAccounts = current.filterNot { it.getString("id") == id }
        notice = "Bloqueo retirado."
        loadBlocks()
    }
    /**
     * Runs only from the delete panel with valid confirmation fields; the session is cleared only
     * after the server accepts.
     */
    fun eraseAccount(password: String, confirmation: String, understood: Boolean) = run {
        if (
            user == null ||
            accountPanel != AccountPanel.DELETE ||
            !validErasure(password, confirmation, understood)
        ) return@run
        val result = api.post("account/delete", json(
            "password" to password,
            "confirmation" to confirmation,
            "understood" to understood,
        ))
        clear()
        // A status of completed selects the immediate-deletion message; anything else gets the
        // pending-cleanup one.
        val databaseDeleted = result.optString("status") == "completed"
        notice =
            if (databaseDeleted)
                "Tu cuenta se eliminó y el acceso se revocó."
            else
                "Registramos la solicitud y revocamos el acceso. La limpieza se completará automáticamente."
    }

    fun openProfile() = run {
        editingProfile = true
        loadProfileEditor()
    }

    fun retryProfile() = run { loadProfileEditor() }

    private suspend fun loadProfileEditor() {
        // Throws when no one is signed in, which run reports as the generic error. State is
        // assigned only after both requests succeed.
        val currentUser = requireNotNull(user)
        val result = api.get("profile/me")
        val photo = api.get("profile/photo")
        profile = result.optJSONObject("profile")
        profileVersion = result.getString("version")
        profileDraft = ProfileDraft.from(profile, currentUser.optString("alias"))
        photoStatus = photo
    }

    private fun clearProfileEditor() {
        editingProfile = false
        profileDraft = null
        profileVersion = null
        photoStatus = null
    }

    fun exitProfile() {
        if (busy) return
        clearProfileEditor()
        error = null
        notice = null
    }

    fun saveProfile(draft: ProfileDraft, accepted: Boolean, completed: Boolean) = run {
        // Saves only while the editor is open, with consent given, the loaded version equal to
        // PROFILE_AGREEMENT and a valid draft.
        if (!editingProfile || !accepted || profileVersion != PROFILE_AGREEMENT || !draft.valid) return@run
        // Completing the profile also needs a role and a photo.
        if (completed && (draft.role.isEmpty() || photoStatus?.optBoolean("hasPhoto") != true)) return@run
        val result = api.put("profile/me", draft.payload(completed))
        profile = result.optJSONObject("profile")
        clearProfileEditor()
        // The PEOPLE listing is reloaded because it may depend on the saved profile.
        if (page == Page.PEOPLE) {
            listing = null
            loadPage()
        }
        notice = if (completed) "Tu perfil está completo." else "Borrador guardado."
    }

    fun uploadPhoto(jpeg: ByteArray, accepted: Boolean, saved: () -> Unit) = run {
        if (!editingProfile || !accepted) return@run
        // Only the current photo consent version and images up to 500000 bytes are sent.
        val expected = photoStatus
        // The loaded photo consent version must be PHOTO_AGREEMENT and the image from 1 to 500000
        // bytes; otherwise nothing is sent.
        if (expected?.optString("version") != PHOTO_AGREEMENT ||
            jpeg.isEmpty() || jpeg.size > 500000
        ) return@run
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        val encoded = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val result = api.post("profile/photo", json(
            "image" to encoded,
            "accepted" to true,
            "consentVersion" to PHOTO_AGREEMENT
        ))
        photoStatus = result
        // The callback runs only after the upload succeeds.
        saved()
        notice = "Foto guardada."
    }

    fun removePhoto(removed: () -> Unit) = run {
        if (!editingProfile || photoStatus?.optBoolean("hasPhoto") != true) return@run
        photoStatus = api.delete("profile/photo")
        // Copied through its string form so the existing profile object is not changed; a profile
        // without a photo is marked incomplete.
        profile = profile?.let { JSONObject(it.toString()).put("completed", false) }
        removed()
        notice = "Foto retirada. Tu perfil queda por completar."
    }

    fun request(person: JSONObject) = run {
        // Fetch the current agreement version just before sending the request.
        val terms = api.get("connections")
        // getString throws if the version is missing, so no request is sent without it.
        val agreementVersion = terms.getString("agreementVersion")
        api.post("connections/requests", json(
            "targetId" to person.getString("id"),
            "agreementVersion" to agreementVersion,
            "accepted" to true
        ))
        loadPage()
        notice = "Solicitud enviada. Puedes consultar su estado en Chats."
    }

    fun decide(request: JSONObject, action: String) = run {
        // Cancel posts an empty body; any other action is sent as a background round with the
        // current agreement version.
        if (action == "cancel") {
            api.post("connections/requests/${request.getString("id")}/cancel", json())
        } else {
            val terms = api.get("connections")
            api.post("connections/requests/${request.getString("id")}/rounds", json(
                "round" to "background",
                "action" to action,
                "agreementVersion" to terms.getString("agreementVersion")
            ))
        }
        loadPage()
    }

    /**
     * The old group is cleared before the new id is set so its detail never shows under the new
     * id.
     */
    fun openGroup(id: String) = run { clearGroup(); groupId = id; loadGroup() }
    private suspend fun loadGroup() {
        val id = requireNotNull(groupId)
        groupDetail = api.get("groups/$id")
    }

    fun exitGroup() = select(Page.GROUPS)

    /**
     * Checks the shown group twice. If the user saw revision 3 and the reload returns revision 4,
     * a notice asks them to review the rules and nothing is sent.
     */
    fun joinGroup(id: String, rulesRevision: Int, accepted: Boolean) = run {
        val shown = currentGroup ?: return@run
        if (!accepted || shown.id != id || shown.revision != rulesRevision ||
            !shown.canRequest || groupAgreement != GROUP_AGREEMENT
        ) return@run
        // Reload so the join is only sent against the rules the user actually saw.
        loadGroup()
        val fresh = currentGroup ?: return@run
        if (fresh.revision != rulesRevision || !fresh.canRequest) {
            notice = "El grupo cambió. Revisa las reglas actualizadas antes de solicitar ingreso."
            return@run
        }
        val response = api.post(
            "groups/$id/join",
            json("agreementVersion" to GROUP_AGREEMENT, "accepted" to true)
        )
        // Cleared before the reload so a failed reload doesn't keep showing the old membership.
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
        // The group was read before leaving, so the message reflects the membership the user had.
        notice = if (group.membership == "pending") "Solicitud cancelada." else "Saliste del grupo."
    }

    fun blockGroupMember(id: String) = run {
        val detail = groupDetail ?: return@run
        val group = currentGroup
        // Blocking needs chat access, a target other than the user's own id and a target listed
        // among the members.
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

    /**
     * Resets every nested view to the inbox before looking up the connection. Ids are compared
     * ignoring case, and only an available, active connection opens.
     */
    fun openMessageNotification(connectionId: String?) = run {
        if (user == null) return@run
        clearProfileEditor()
        clearChat()
        clearGroup()
        accountPanel = null
        preparing = false
        listing = null
        page = Page.INBOX
        loadPage()
        if (connectionId == null) return@run
        // Only open the conversation if the connection is still available and active.
        val peer = listing?.rows("connections")?.firstOrNull {
            it.optString("id").equals(connectionId, ignoreCase = true) &&
                it.optBoolean("available") && it.optString("state") == "active"
        }
        if (peer == null) {
            notice = "Esta conversación ya no está disponible."
            return@run
        }
        openPeerChat(peer)
    }

    fun openChat(peer: JSONObject) {
        run { openPeerChat(peer) }
    }

    private suspend fun openPeerChat(peer: JSONObject) {
        // peerId is null when the key is missing or JSON null; endChat refuses to block without
        // it.
        val peerId = peer.takeUnless { it.isNull("peerId") }?.getString("peerId")
        openChatTarget(ChatTarget(peer.getString("id"), peer.getString("alias"), false, peerId, peer.optBoolean("available")))
    }

    private suspend fun openChatTarget(target: ChatTarget) {
        clearChat()
        conversation = target
        loadChat()
    }

    fun exitChat() {
        run {
            // Read before clearChat erases the conversation; a group chat returns to its reloaded
            // group detail, a peer chat to the page.
            val group = conversation?.group == true
            clearChat()
            if (group) { groupDetail = null; loadGroup() } else loadPage()
        }
    }

    private fun chatPath() = requireNotNull(conversation).messagesPath

    private suspend fun loadChat(before: Int? = null) {
        // Without before, the first page replaces the messages. With it, the older page goes in
        // front and distinctBy keeps the first copy of each id: [5,6,7] plus an older page [3,4,5]
        // gives [3,4,5,6,7] with the page's copy of 5.
        val response = api.get(chatPath() + if (before == null) "" else "?before=$before")
        messages =
            response.rows("messages").let { loaded ->
                // An older page goes in front of the loaded messages, without repeating ids
                if (before == null) loaded else (loaded + messages).distinctBy { it.getString("id") }
            }

        hasOlder = response.getBoolean("hasMore")
        canSend = response.getBoolean("canSend")
        // When the server forbids sending, the draft and any pending payload are dropped.
        if (!canSend) {
            draft = ""
            outgoing = null
        }
    }

    /**
     * Runs outside run and is skipped while an action is busy. The identity check on user discards
     * a result that arrives after sign-out or a new sign-in.
     */
    suspend fun pollIncoming() {
        val account = user ?: return
        if (busy) return
        try {
            val calls = api.get("video/incoming").rows("calls")
            if (user === account && !busy) incomingCalls = calls
        } catch (e: IOException) {
            if (user === account && !busy) {
                incomingCalls = emptyList()
                if (e is ApiError && e.status == 401) clear()
            }
        }
    }

    fun reviewIncoming(id: String) {
        run {
            // Only acts for a listed call and when no chat, editor, preparation, account panel or
            // group is open; otherwise it returns silently.
            if (incomingCalls.none { it.optString("connectionId") == id } || conversation != null || editingProfile || preparing || accountPanel != null || groupId != null) return@run
            val connections = api.get("connections")
            val connection = connections.rows("connections").firstOrNull { it.optString("id") == id && it.optBoolean("available") }
            incomingCalls = emptyList()
            if (connection == null) notice = "La invitación ya no está disponible."
            else {
                page = Page.INBOX
                listing = connections
                openChatTarget(ChatTarget(id, connection.getString("alias"), false, connection.takeUnless { it.isNull("peerId") }?.getString("peerId"), true))
                // Video status loads only when the chat allows sending.
                if (canSend) loadVideoStatus(id)
            }
        }
    }

    fun refreshVideo() = run {
        conversation?.takeIf { !it.group && canSend }?.let { loadVideoStatus(it.id) }
    }

    private suspend fun loadVideoStatus(id: String) {
        videoStatus = null
        videoStatus = api.get("video/connections/$id")
    }

    /**
     * Reloads the video status first, so every check below uses fresh server data.
     */
    fun decideVideo(action: String, expectedCall: String?, revision: Int, accepted: Boolean) {
        run {
            val chat = conversation ?: return@run
            if (chat.group || !canSend) return@run
            loadVideoStatus(chat.id)
            val status = videoStatus ?: return@run
            if (!status.optBoolean("enabled") || !status.optBoolean("canCall") ||
                status.optString("version") != VIDEO_AGREEMENT
            ) return@run
            val call = status.optJSONObject("call")
            val state = call?.optString("state")
            val active = state == "ringing" || state == "accepted"
            // A call is created only with consent and when no call is ringing or accepted.
            if (action == "create") {
                if (!accepted || active) return@run
                api.post(
                    "video/connections/${chat.id}",
                    json(
                        "accepted" to true,
                        "consentVersion" to VIDEO_AGREEMENT,
                    ),
                )
                loadVideoStatus(chat.id)
                return@run
            }
            val current = call ?: return@run
            // Other actions need an active call whose id and revision match what the user saw.
            if (!active || current.optString("id") != expectedCall ||
                current.optInt("revision") != revision
            ) return@run
            val incoming = state == "ringing" && current.optBoolean("incoming")
            // Since && binds tighter than ||, each action has its own rule: accept needs an
            // incoming ringing call and consent, decline needs an incoming ringing call, end needs
            // any other active call.
            if (action !in setOf("accept", "decline", "end") ||
                action == "accept" && (!incoming || !accepted) ||
                action == "decline" && !incoming ||
                action == "end" && incoming
            ) return@run
            val body = json("action" to action, "revision" to revision)
            if (action == "accept") {
                body.put("accepted", true).put("consentVersion", VIDEO_AGREEMENT)
            }
            api.post("video/$expectedCall/decision", body)
            loadVideoStatus(chat.id)
        }
    }

    fun older() {
        run {
            val oldest = messages.firstOrNull() ?: return@run
            // The first message's sequence is the cursor for the next older page.
            loadChat(oldest.getInt("sequence"))
        }
    }

    fun edit(text: String) {
        // Text over 2000 characters is rejected whole, not truncated, and no edits are taken while
        // a payload is pending.
        if (outgoing == null && text.length <= 2000) {
            draft = text
        }
    }

    fun discard() {
        // Ignored while busy so a send in flight keeps its payload.
        if (!busy) {
            outgoing = null
            draft = ""
        }
    }

    fun send() {
        run {
            if (!canSend || draft.isBlank()) return@run
            // A retry reuses the pending payload and its clientId; only a new send reads the
            // trimmed draft.
            val payload = outgoing ?: json(
                "clientId" to UUID.randomUUID().toString(),
                "text" to draft.trim(),
            )
            outgoing = payload
            try {
                val body = api.post(chatPath(), payload)
                val sent = body.getJSONObject("message")
                // Merged by id and sorted by sequence so the sent message takes its place among
                // the loaded ones.
                messages = (messages + sent).distinctBy { it.getString("id") }.sortedBy {
                    it.getInt("sequence")
                }
                outgoing = null
                draft = ""
            } catch (error: ApiError) {
                // On 400 or 409 the payload is dropped so the next send builds a new one; other
                // failures keep it, retrying stays true and the same clientId is sent again. The
                // error is rethrown so run shows it.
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
            // Group chats can't be ended here, and blocking needs a known peerId.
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
