/*
 * Holds one group parsed from a JSON row, together with the viewer's membership state, and derives
 * from that state and the group state what the viewer may do.
 */
package mx.com.zenranor.hermano

import org.json.JSONObject

data class Group(
    val id: String, val name: String, val topic: String, val description: String,
    val rules: String, val state: String, val revision: Int, val moderator: String,
    val membership: String?, val canManage: Boolean, val members: Int
) {
    val canReadChat get() = membership == "active"
    /**
     * Requesting needs an open group and either no membership or one that was left or rejected;
     * any other state, such as pending or expelled, blocks it.
     */
    val canRequest get() = state == "open" && (membership == null || membership == "left" || membership == "rejected")
    val canLeave get() = membership == "active" || membership == "pending"
    companion object {
        /**
         * Missing required keys throw JSONException; membership is null without a membership
         * object, and canManage and memberCount default to false and 0.
         */
        fun parse(row: JSONObject) = Group(row.getString("id"), row.getString("name"), groupTopic(row.getString("topic")),
            row.getString("description"), row.getString("rules"), row.getString("state"), row.getInt("revision"),
            row.getString("moderatorAlias"), row.optJSONObject("membership")?.getString("state"), row.optBoolean("canManage"),
            row.optInt("memberCount"))
    }
}
