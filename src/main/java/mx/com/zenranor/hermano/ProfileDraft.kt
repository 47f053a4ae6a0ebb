/*
 * Holds the editable profile form, checks its length limits, and serializes it to a JSON payload
 * tagged with PROFILE_AGREEMENT. It can also rebuild a draft from a stored JSON row. payload trims
 * the texts and adds completed, consentVersion and accepted, which from does not read back.
 */
package mx.com.zenranor.hermano

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val PROFILE_AGREEMENT = "2026-10-21.v1"

const val PHOTO_AGREEMENT = "2026-10-28.photo.v1"

data class ProfileDraft(
    val alias: String,
    val role: String = "",
    val topics: Set<String> = emptySet(),
    val format: String = "",
    val availability: Set<String> = emptySet(),
    val goal: String = "",
    val experience: String = "",
    val boundaries: String = "",
    val shareTopics: Boolean = false,
    val availabilityMatching: Boolean = false
) {
    /** Alias recortado de 2 a 30 caracteres y textos libres dentro de sus límites. */
    val valid: Boolean
        get() {
            // Counts code points, so "😀😀" is length 4 but 2 code points and passes. The other
            // limits use UTF-16 length on untrimmed text, so surrounding whitespace counts toward
            // them.
            val trimmed = alias.trim()
            return trimmed.codePointCount(0, trimmed.length) in 2..30 && goal.length <= 500 &&
                experience.length <= 1000 && boundaries.length <= 500
        }

    /**
     * The sets become JSONArrays in set iteration order, and accepted is always sent as true.
     */
    fun payload(completed: Boolean) = json(
        "alias" to alias.trim(), "role" to role, "topics" to JSONArray(topics.toList()),
        "format" to format, "availability" to JSONArray(availability.toList()), "goal" to goal.trim(),
        "experience" to experience.trim(), "boundaries" to boundaries.trim(),
        "shareTopics" to shareTopics, "availabilityMatching" to availabilityMatching,
        "completed" to completed, "consentVersion" to PROFILE_AGREEMENT, "accepted" to true
    )

    companion object {
        @Throws(JSONException::class)
        fun from(row: JSONObject?, alias: String) = row?.let {
            ProfileDraft(
                alias = it.optString("alias", alias), role = it.optString("role"),
                topics = it.stringSet("topics"),
                format = it.optString("format"), availability = it.stringSet("availability"),
                goal = it.optString("goal"), experience = it.optString("experience"),
                boundaries = it.optString("boundaries"), shareTopics = it.optBoolean("shareTopics"),
                availabilityMatching = it.optBoolean("availabilityMatching")
            )
        } ?: ProfileDraft(alias)

        // A missing or non-array key gives an empty set and duplicate entries collapse. A
        // JSONException from getString propagates out of from.
        @Throws(JSONException::class)
        private fun JSONObject.stringSet(key: String): Set<String> =
            optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
                ?: emptySet()
    }
}
