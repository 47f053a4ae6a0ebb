package mx.com.zenranor.hermano

import android.util.Base64
import androidx.lifecycle.ViewModel
import org.json.JSONObject

class HermanoModel(private val api: AccountApi) : ViewModel() {

    fun openProfile() = run {
        editingProfile = true
        loadProfileEditor()
    }

    fun retryProfile() = run { loadProfileEditor() }

    private suspend fun loadProfileEditor() {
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
        if (!editingProfile || !accepted || profileVersion != "2026-10-21.v1" || !draft.valid) return@run
        // Completing the profile also needs a role and a photo.
        if (completed && (draft.role.isEmpty() || photoStatus?.optBoolean("hasPhoto") != true)) return@run
        val result = api.put("profile/me", draft.payload(completed))
        profile = result.optJSONObject("profile")
        clearProfileEditor()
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
        if (expected?.optString("version") != "2026-10-28.photo.v1" ||
            jpeg.isEmpty() || jpeg.size > 500000
        ) return@run
        val encoded = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val result = api.post("profile/photo", json(
            "image" to encoded,
            "accepted" to true,
            "consentVersion" to "2026-10-28.photo.v1"
        ))
        photoStatus = result
        saved()
        notice = "Foto guardada."
    }

    fun removePhoto(removed: () -> Unit) = run {
        if (!editingProfile || photoStatus?.optBoolean("hasPhoto") != true) return@run
        photoStatus = api.delete("profile/photo")
        profile = profile?.let { JSONObject(it.toString()).put("completed", false) }
        removed()
        notice = "Foto retirada. Tu perfil queda por completar."
    }

    fun request(person: JSONObject) = run {
        // Fetch the current agreement version just before sending the request.
        val terms = api.get("connections")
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

}
