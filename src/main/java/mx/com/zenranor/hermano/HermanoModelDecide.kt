/*
 * Posts a decision on a connection request, then reloads the page and sets a success notice.
 */
package mx.com.zenranor.hermano

import org.json.JSONObject

internal suspend fun HermanoModel.decide(action: String, request: JSONObject) {
    val body =
        json("action" to action, "revision" to request.getInt("revision"))
    if (action == "accept") {
        body.put("accepted", true)
        // Accepting needs a loaded listing; if it is null, this throws before anything is posted.
        val listing = requireNotNull(listing)
        body.put("agreementVersion", listing.getString("agreementVersion"))
    }
    api.post("connections/requests/${request.getString("id")}/decision", body)
    loadPage()
    notice = "Solicitud actualizada."
}
