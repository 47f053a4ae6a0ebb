package mx.com.zenranor.hermano

import androidx.lifecycle.ViewModel
import java.io.IOException
import org.json.JSONObject

// This file is an excerpt of HermanoModel: it holds the code that loads the account
// page and overview and that drives the preparation and account panel actions.
// Members used here but declared elsewhere in the class:
//   var user: JSONObject? (private set)
//   var preparing: Boolean (private set)
//   var preparation: JSONObject? (private set)
//   var accountPanel: AccountPanel? (private set)
//   val page: Page
//   val busy: Boolean
//   private fun setProfile(obj: JSONObject?)
//   private fun setAccountNotices(obj: JSONObject?)
//   private fun setIncomingCalls(list: List<JSONObject>)
//   private fun setOverview(obj: JSONObject?)
//   internal fun setBlockedAccounts(list: List<JSONObject>?)
//   internal fun setListing(obj: JSONObject?)
//   private fun setGroupAgreement(s: String)
//   internal fun setError(s: String?)
//   internal fun setNotice(s: String?)
//   private fun run(action: suspend () -> Unit)
//   private suspend fun loadBlocks()
class HermanoModel : ViewModel() {
    internal val api = AccountApi()

    internal suspend fun loadPage() {
        when (page) {
            Page.HOME -> { // Inicio doubles as the perfil
                user = api.get("auth/me").getJSONObject("user")
                val body = api.get("profile/me")
                setProfile(body.optJSONObject("profile"))
                setAccountNotices(null)
                // Notices are optional, so any IO failure leaves them cleared and the page still
                // loads; only a 401 is rethrown so an expired session still fails the whole load.
                try {
                    setAccountNotices(api.get("account/notices"))
                } catch (error: IOException) {
                    if (error is ApiError && error.status == 401) throw error
                }
                setIncomingCalls(emptyList())
                // Same rule as notices: calls stay an empty list on failure, and only a 401
                // propagates.
                try {
                    val incoming = api.get("video/incoming")
                    setIncomingCalls(rows(incoming, "calls"))
                } catch (error: IOException) {
                    if (error is ApiError && error.status == 401) throw error
                }
            }
            Page.PEOPLE -> setListing(api.get("connections/suggestions"))
            Page.INBOX -> setListing(api.get("connections"))
            Page.GROUPS -> {
                val raw = api.get("groups")
                // getString throws if agreementVersion is absent, which happens before setListing,
                // so the groups listing is then left unchanged.
                setGroupAgreement(raw.getString("agreementVersion"))
                setListing(raw)
            }
        }
    }
    fun openPreparation() = run {
        if (user == null) return@run
        preparing = true
        // Cleared before the fetch so a failed request leaves no stale application on screen.
        preparation = null
        preparation = api.get("community/application")
    }
    fun closePreparation() {
        // Closing is ignored while a request is in flight.
        if (busy) return
        preparing = false
        preparation = null
        setError(null)
        setNotice(null)
    }
    fun submitPreparation(
        statement: String,
        limits: String,
        accepted: Boolean,
        shared: Boolean,
    ) = run {
        val current = preparation ?: return@run
        val user = user ?: return@run
        // Submission needs an open preparation and a verified email.
        if (!preparing || !user.optBoolean("emailVerified")) return@run
        if (!maySubmitPreparation(current)) return@run
        if (!validPreparation(statement, limits, accepted, shared)) return@run
        val body = json(
            "statement" to statement.trim(),
            "limits" to limits.trim(),
            "preparationVersion" to "2026-10-21.preparacion.v1",
            "accepted" to accepted,
            "shareWithReviewers" to shared,
        )
        preparation = api.post("community/application", body)
        setNotice("Solicitud enviada al equipo para revisión.")
    }
    private suspend fun loadOverview() {
        // Reset first so a failed request shows no overview rather than an old one.
        setOverview(null)
        setOverview(api.get("account"))
    }
    fun refreshFollowup() = run {
        if (accountPanel == AccountPanel.FOLLOWUP) loadOverview()
    }
    fun openAccountPanel(target: AccountPanel) = run {
        if (user == null) return@run
        accountPanel = target
        setBlockedAccounts(null)
        if (target == AccountPanel.BLOCKS) loadBlocks()
        if (target == AccountPanel.FOLLOWUP) loadOverview()
    }
    fun backFromAccountPanel() = run {
        // Back from any panel other than DATA lands on DATA; back from DATA closes panels and
        // reloads the current page.
        accountPanel = when (accountPanel) {
            AccountPanel.DATA -> null
            else -> AccountPanel.DATA
        }
        setBlockedAccounts(null)
        setOverview(null)
        setError(null)
        if (accountPanel == null) loadPage()
    }
}
