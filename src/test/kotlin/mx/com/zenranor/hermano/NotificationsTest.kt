/*
 * Exercises message notifications end to end: turning them on and off with the POST_NOTIFICATIONS
 * permission, re-registering the device token, and routing a tapped notification to the right
 * chat. Server state is read through a separate, lazily signed-in session. Pushes are delivered by
 * building HermanoMessagingService under Robolectric and calling onMessageReceived. The
 * notification's saved content intent, or a hand-built OPEN_CHATS intent, is then given to the
 * running activity as a new intent, and waitFor polls the UI because these flows finish
 * asynchronously.
 */
package mx.com.zenranor.hermano

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import mx.com.zenranor.hermano.stub.seedId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppScreens() {
    /**
     * Seeded connection id used as the target of pushes and routes.
     */
    private val diego = seedId("connection:ana-diego")
    private val ana by lazy { other("ana@hermano.test", "ana-clave-segura") }

    private fun service() = Robolectric.buildService(HermanoMessagingService::class.java).create().get()
    /**
     * Reads the server's push status for the account, not a flag held by the app.
     */
    private fun enabled() = runBlocking { ana.get("push/status") }.optBoolean("enabled")
    private fun waitFor(text: String) = rule.waitUntil(10_000) { present(text) }
    private fun open(intent: Intent) =
        rule.runOnUiThread { getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
    /**
     * Mirrors a notification tap: the OPEN_CHATS action with the connection id extra.
     */
    private fun open(id: String) = open(Intent(rule.activity, MainActivity::class.java)
        .setAction(MessageNotifications.OPEN_CHATS).putExtra(MessageNotifications.CONNECTION_ID, id))

    private fun activate(signedIn: Boolean = false) {
        if (!signedIn) signIn("ana@hermano.test", "ana-clave-segura")
        // The permission is granted through the shadow, so the activate tap proceeds without the
        // request being answered by hand, unlike the denial path in turnOnAndOff.
        shadowOf(rule.activity.application).grantPermissions(POST_NOTIFICATIONS)
        tap("Activar avisos")
        waitFor("Avisos de mensajes activados.")
    }

    private fun push(id: String): Intent {
        // A new_message data payload must yield exactly one notification; single() fails if none
        // or several were posted.
        service().onMessageReceived(RemoteMessage(mapOf("kind" to "new_message", "connectionId" to id)))
        val shown = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nuevo mensaje", shown.extras.getString(Notification.EXTRA_TITLE))
        return shadowOf(shown.contentIntent).savedIntent
    }

    @Test
    fun turnOnAndOff() {
        signIn("ana@hermano.test", "ana-clave-segura")
        tap("Activar avisos")
        // The permission request is answered by hand with a denial, which must leave the server
        // flag off and show the settings hint.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        }
        waitFor("Puedes permitir los avisos desde Ajustes de Android.")
        assertFalse(enabled())
        activate(true)
        assertTrue(enabled())
        tap("Desactivar avisos")
        waitFor("Avisos de mensajes desactivados.")
        assertFalse(enabled())
    }

    @Test
    fun syncsOnNewTokenAndResume() {
        activate()
        // Removing the current token on the server turns the status off, so each later enabled()
        // proves a fresh registration: first from onNewToken, then from the activity resuming.
        val unregister = { runBlocking { ana.post("push/devices/remove", json("token" to MessageNotifications.token())) } }
        unregister()
        service().onNewToken("nuevo")
        rule.waitUntil(10_000) { enabled() }
        unregister()
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { enabled() }
    }

    @Test
    fun pushOpensChatsAndConversation() {
        activate()
        // An id that is not a valid connection id still opens Chats, but no conversation.
        open(push("no-es-un-id"))
        waitFor("Conversaciones activas")
        assertNull(model.conversation)
        open(push(diego))
        waitFor("Mensaje 25 de Diego.")
        assertEquals(Page.INBOX, model.page)
    }

    @Test
    fun routeSurvivesRecreationBeforeSignIn() {
        // The route arrives before sign-in and the activity is then recreated, so the route must
        // be kept across recreation and applied after login.
        open(diego)
        rule.activityRule.scenario.recreate()
        type("Correo", "ana@hermano.test")
        type("Contraseña", "ana-clave-segura")
        tap("Entrar")
        waitFor("Mensaje 25 de Diego.")
        // A connection whose conversation is no longer available shows a notice and leaves
        // conversation null.
        open(seedId("connection:ana-elena"))
        waitFor("Esta conversación ya no está disponible.")
        assertNull(model.conversation)
    }

    @Test
    fun connectionIdRule() {
        val id = "0F8fad5b-d9cb-469f-a165-70867728950e"
        assertEquals(id, MessageNotifications.validConnectionId(id))
        // The id must be exactly a hyphenated UUID, and uppercase letters are allowed; a prefix,
        // an extra trailing digit, missing hyphens, an empty string or null are all refused.
        listOf(null, "", "x$id", "${id}0", id.replace("-", "")).forEach { assertNull(MessageNotifications.validConnectionId(it)) }
    }
}
