/*
 * Unit-tests the pure input rules for registration, invitation codes, account erasure, follow-up,
 * preparation, profile drafts and text search. Each test feeds boundary values around a limit,
 * such as one character short or one over, and checks only the Boolean or parsed result, with no
 * UI or network involved.
 */
package mx.com.zenranor.hermano

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Forty-three characters drawn from letters, digits, underscore and hyphen; dropping or adding
     * one character makes the code invalid.
     */
    private val code = "Ab0_-".repeat(8) + "xyz"
    /**
     * Exactly twelve characters; dropping one makes registration fail.
     */
    private val password = "x".repeat(12)

    @Test
    fun registrationInput() {
        // Addresses are trimmed and case is ignored; a domain with no dot, or a space in the local
        // part, is refused.
        assertTrue(validEmail("  Ana@Hermano.TEST "))
        assertFalse(validEmail("ana@hermano"))
        assertFalse(validEmail("a b@hermano.test"))
        assertEquals(code, invitationCode(" $code "))
        // A link is accepted only with the exact scheme, host, path and invitacion fragment; every
        // other variant below returns null, including a query string, an extra or missing
        // character, or a percent-encoded one.
        assertEquals(code, invitationCode("https://invite.example/registro#invitacion=$code"))
        listOf(
            "https://otro.example/registro#invitacion=$code", "https://invite.example/otra#invitacion=$code",
            "https://invite.example/registro?a=1#invitacion=$code", "https://invite.example/registro#codigo=$code",
            "http://invite.example/registro#invitacion=$code", "https://invite.example/registro#invitacion=${code}x",
            code.drop(1), "https://invite.example/registro#invitacion=%41${code.drop(1)}",
        ).forEach { assertNull(it, invitationCode(it)) }
        // Open registration ignores the code; two emoji are a valid alias once trimmed while one
        // letter is not, and twelve emoji pass as a password.
        assertTrue(validRegistration("open", " 😀😀 ", "ana@hermano.test", "🙂".repeat(12), "", true))
        assertTrue(validRegistration("invite", "Ana", "ana@hermano.test", password, code, true))
        assertFalse(validRegistration("invite", "Ana", "ana@hermano.test", password, "nope", true))
        // Closed mode refuses even a valid code, and invite mode needs a well-formed code.
        assertFalse(validRegistration("closed", "Ana", "ana@hermano.test", password, code, true))
        assertFalse(validRegistration("open", " A ", "ana@hermano.test", password, "", true))
        assertFalse(validRegistration("open", "Ana", "ana@hermano.test", password.drop(1), "", true))
        assertFalse(validRegistration("open", "Ana", "ana@hermano.test", password, "", false))
    }

    @Test
    fun accountInput() {
        // Erasure needs a password of at least twelve characters, the exact confirmation text, and
        // the tick; a trailing space or different wording fails.
        assertTrue(validErasure("😀".repeat(12), ERASE_CONFIRMATION, true))
        assertFalse(validErasure("x".repeat(11), ERASE_CONFIRMATION, true))
        assertFalse(validErasure(password, "eliminar mi cuenta", true))
        assertFalse(validErasure(password, "$ERASE_CONFIRMATION ", true))
        assertFalse(validErasure(password, ERASE_CONFIRMATION, false))
        // A follow-up needs a known outcome or a non-blank note of at most 500 characters; an
        // unknown outcome fails even with a note.
        assertTrue(validFollowup("supported", ""))
        assertTrue(validFollowup("", "nota"))
        assertFalse(validFollowup("", "   "))
        assertFalse(validFollowup("enojado", "nota"))
        assertFalse(validFollowup("same", "x".repeat(501)))
    }

    @Test
    fun preparationInput() {
        val statement = "s".repeat(20)
        // The statement is measured after trimming, so twenty letters pass with padding while
        // nineteen plus two spaces fail; limits need ten characters, and sharing must be allowed.
        assertTrue(validPreparation(" $statement ", "l".repeat(10), accepted = true, shared = true))
        assertFalse(validPreparation("s".repeat(19) + "  ", "l".repeat(10), accepted = true, shared = true))
        assertFalse(validPreparation(statement, "l".repeat(9), accepted = true, shared = true))
        assertFalse(validPreparation(statement, "l".repeat(10), accepted = true, shared = false))
        val current = JSONObject().put("version", PREPARATION_VERSION)
        // Submission is allowed on the current version with no application or a rejected one, and
        // refused while pending or for an older version.
        assertTrue(maySubmitPreparation(current))
        assertTrue(maySubmitPreparation(JSONObject(current.toString()).put("application", JSONObject().put("state", "rejected"))))
        assertFalse(maySubmitPreparation(JSONObject(current.toString()).put("application", JSONObject().put("state", "pending"))))
        assertFalse(maySubmitPreparation(JSONObject().put("version", "2025-01-01.preparacion.v0")))
    }

    @Test
    fun profileDraft() {
        // Aliases need two characters after trimming; goal is capped at 500 characters and
        // experience at 1000.
        assertTrue(ProfileDraft(" Al ").valid)
        assertFalse(ProfileDraft(" A ").valid)
        assertFalse(ProfileDraft("Ana", goal = "g".repeat(501)).valid)
        assertFalse(ProfileDraft("Ana", experience = "e".repeat(1001)).valid)
        // The payload trims text fields and marks the draft both completed and accepted with the
        // current agreement version.
        val payload = ProfileDraft(" Ana ", role = "seek", topics = setOf("grief"), goal = " meta ").payload(completed = true)
        assertEquals("Ana", payload.getString("alias"))
        assertEquals("meta", payload.getString("goal"))
        assertEquals("grief", payload.getJSONArray("topics").getString(0))
        assertTrue(payload.getBoolean("completed") && payload.getBoolean("accepted"))
        assertEquals(PROFILE_AGREEMENT, payload.getString("consentVersion"))
        // Loading falls back to the given alias when none is stored and collapses duplicate
        // topics; a null profile gives the default draft.
        val loaded = ProfileDraft.from(JSONObject("""{"role":"both","topics":["grief","grief"]}"""), "Usuario")
        assertEquals(ProfileDraft("Usuario", role = "both", topics = setOf("grief")), loaded)
        assertEquals(ProfileDraft("Usuario"), ProfileDraft.from(null, "Usuario"))
    }

    @Test
    fun search() {
        // Matching ignores accents, case and surrounding spaces, and a blank query matches
        // everything.
        assertTrue(matchesText("José Pérez", "jose"))
        assertTrue(matchesText("ANA", " aNa "))
        assertTrue(matchesText("Ana", "   "))
        assertFalse(matchesText("Ana", "beto"))
    }
}
