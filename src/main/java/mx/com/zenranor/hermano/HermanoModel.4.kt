package mx.com.zenranor.hermano

import androidx.lifecycle.ViewModel

class HermanoModel(private val api: AccountApi) : ViewModel() {
    fun savePreferences(inbox: Boolean, reminders: Boolean) = run {
        if (accountPanel != AccountPanel.FOLLOWUP || overview == null) return@run
        setAccountNotices(null)
        api.post("account/preferences", json(
            "inboxNotices" to inbox,
            "followupReminders" to reminders,
        ))
        loadOverview()
        setNotice("Preferencias guardadas.")
    }
    fun saveFollowup(connectionId: String, mood: String, note: String) = run {
        if (accountPanel != AccountPanel.FOLLOWUP) return@run
        val overview = overview ?: return@run
        // Only connections present in the loaded overview are accepted, so stale ids never reach
        // the server.
        if (rows(overview, "connections")?.any { it.getString("id") == connectionId } != true || !validFollowup(mood, note)) return@run
        val body = json("connectionId" to connectionId, "note" to note.trim())
        // Mood is optional; an empty one is left out of the body.
        if (mood.isNotEmpty()) body.put("mood", mood)
        api.post("account/followups", body)
        loadOverview()
        setNotice("Seguimiento guardado.")
    }
    fun deleteFollowup(id: String) = run {
        if (accountPanel != AccountPanel.FOLLOWUP) return@run
        val overview = overview ?: return@run
        if (rows(overview, "followups")?.any { it.getString("id") == id } != true) return@run
        api.delete("account/followups/$id")
        loadOverview()
        setNotice("Seguimiento eliminado.")
    }
    fun refreshBlocks() = run { if (accountPanel == AccountPanel.BLOCKS) loadBlocks() }
    private suspend fun loadBlocks() { blockedAccounts = rows(api.get("community/blocks"), "blocks") }
    fun unblock(id: String) = run {
        val current = blockedAccounts ?: return@run
        if (accountPanel != AccountPanel.BLOCKS || current.none { it.getString("id") == id }) return@run
        api.delete("community/blocks/$id")
        // The row is dropped locally first; the reload that follows replaces the list with the
        // server's copy.
        blockedAccounts = current.filterNot { it.getString("id") == id }
        setNotice("Bloqueo retirado.")
        loadBlocks()
    }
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
        // Local state is cleared as soon as the delete request returns, before its status is read,
        // so both outcomes leave the user signed out.
        clear()
        // Any status other than "completed", or none at all, is reported as a pending cleanup
        // rather than a finished deletion.
        val databaseDeleted = result.optString("status") == "completed"
        setNotice(
            if (databaseDeleted)
                "Tu cuenta se eliminó y el acceso se revocó."
            else
                "Registramos la solicitud y revocamos el acceso. La limpieza se completará automáticamente.",
        )
    }
}
