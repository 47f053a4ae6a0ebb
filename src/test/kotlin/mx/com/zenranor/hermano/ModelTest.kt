/*
 * Unit-tests HermanoModel against an in-memory AccountApi whose replies the test scripts per
 * request. Each call is recorded in calls, optionally held on gate, and then answered from replies
 * or with an empty object. A reply lambda may throw, which injects network or API failures. The
 * model's work completes on the main looper, so every action is followed by settle() before its
 * state is read, and signIn and openGroup must run first to give later steps a user and a selected
 * group.
 */
package mx.com.zenranor.hermano

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The model's run and its guards, over an AccountApi whose replies and failures the test sets. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * Keys are the method plus the path, as built in answer; a missing key yields an empty
     * JSONObject.
     */
    private val replies = mutableMapOf<String, () -> JSONObject>()
    private val calls = mutableListOf<String>()
    /**
     * While non-null, each get, post, put or delete suspends until the test completes the gate,
     * which keeps the model busy.
     */
    private var gate: CompletableDeferred<Unit>? = null
    private val api = object : AccountApi {
        override suspend fun login(email: String, password: String) = JSONObject().put("alias", "Ana")
        override suspend fun logout() {}
        override suspend fun get(path: String) = answer("GET $path")
        override suspend fun post(path: String, body: JSONObject) = answer("POST $path")
        override suspend fun put(path: String, body: JSONObject) = answer("PUT $path")
        override suspend fun delete(path: String) = answer("DELETE $path")
        private suspend fun answer(call: String): JSONObject {
            calls += call
            gate?.await()
            return replies[call]?.invoke() ?: JSONObject()
        }
    }
    private val model = HermanoModel(api)

    /**
     * membership is spliced in as raw JSON text, so the default "null" becomes a JSON null, and
     * callers pass an object literal such as {"state":"active"}.
     */
    private fun group(revision: Int, membership: String = "null") = JSONObject().put("group", JSONObject("""{"id":"g1",
        "name":"Duelo","topic":"grief","description":"","rules":"","state":"open","revision":$revision,
        "moderatorAlias":"Diego","membership":$membership}"""))

    private fun settle() = ShadowLooper.idleMainLooper()

    /**
     * Scripts the auth/me and groups replies before signing in, then requires that sign-in
     * produced a user.
     */
    private fun signIn() {
        replies["GET auth/me"] = { JSONObject().put("user", JSONObject().put("alias", "Ana")) }
        replies["GET groups"] = { JSONObject().put("agreementVersion", GROUP_AGREEMENT) }
        model.signIn("ana@hermano.test", "clave")
        settle()
        assertNotNull(model.user)
    }

    /**
     * Switches to the GROUPS page before opening g1 and settles after each step.
     */
    private fun openGroup(membership: String = "null") {
        replies["GET groups/g1"] = { group(1, membership) }
        model.select(Page.GROUPS)
        settle()
        model.openGroup("g1")
        settle()
    }

    @Test
    fun dropsACallWhileBusyAndReportsFailures() {
        signIn()
        // The refresh stays suspended on the gate, so the select issued meanwhile arrives while
        // the model is busy and must be dropped: the page stays HOME and no suggestions request is
        // recorded.
        gate = CompletableDeferred()
        model.refresh()
        model.select(Page.PEOPLE)
        gate!!.complete(Unit)
        settle()
        assertEquals(Page.HOME, model.page)
        assertFalse("GET connections/suggestions" in calls)
        gate = null
        // A thrown IOException maps to the generic connection message, while an ApiError shows its
        // own text; a 401 also clears the signed-in user.
        replies["GET auth/me"] = { throw IOException("socket") }
        model.refresh()
        settle()
        assertEquals("No pudimos comunicarnos con Hermano. Intenta de nuevo.", model.error)
        replies["GET auth/me"] = { throw ApiError(401, "Inicia sesión.") }
        model.refresh()
        settle()
        assertEquals("Inicia sesión.", model.error)
        assertNull(model.user)
    }

    @Test
    fun notFoundAndForbiddenDropOneLevel() {
        signIn()
        openGroup("""{"state":"active"}""")
        replies["GET groups/g1/messages"] = { JSONObject("""{"messages":[],"hasMore":false,"canSend":true}""") }
        model.openGroupChat()
        settle()
        assertTrue(model.conversation!!.group)
        // A 404 on the chat drops the open conversation, and the assertions also expect
        // groupDetail to be cleared.
        replies["GET groups/g1/messages"] = { throw ApiError(404, "No existe.") }
        model.refresh()
        settle()
        assertNull(model.conversation)
        assertNull(model.groupDetail)
        model.refresh()
        settle()
        // A 403 on the group keeps groupId and the listing but clears the detail and shows the
        // server text, so only one level is lost.
        replies["GET groups/g1"] = { throw ApiError(403, "Sin acceso.") }
        model.refresh()
        settle()
        assertEquals("Sin acceso.", model.error)
        assertNull(model.groupDetail)
        assertEquals("g1", model.groupId)
        assertNotNull(model.listing)
        model.exitGroup()
        settle()
        // Once out of the group, a 404 on the catalog clears the listing itself.
        replies["GET groups"] = { throw ApiError(404, "No existe.") }
        model.refresh()
        settle()
        assertNull(model.listing)
    }

    @Test
    fun joinIsRefusedWhenTheRulesChanged() {
        signIn()
        openGroup()
        // The server now reports revision 2, so a join made against revision 1 is refused with a
        // notice and never posted; passing the current revision lets the join POST go through.
        replies["GET groups/g1"] = { group(2) }
        model.joinGroup("g1", 1, accepted = true)
        settle()
        assertEquals("El grupo cambió. Revisa las reglas actualizadas antes de solicitar ingreso.", model.notice)
        assertFalse("POST groups/g1/join" in calls)
        model.joinGroup("g1", 2, accepted = true)
        settle()
        assertTrue("POST groups/g1/join" in calls)
    }
}
