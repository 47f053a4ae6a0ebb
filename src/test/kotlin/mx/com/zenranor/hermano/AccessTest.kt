/*
 * Drives the sign-in, sign-out, registration and recovery screens of MainActivity through Compose
 * test semantics, using the HermanoBackend server and the activity rule set up by AppScreens. Each
 * test types into labelled fields, taps buttons by their visible text, and then checks the texts
 * on screen or HermanoModel state, so these labels tie the tests to the screens. Some tests also
 * act as a second account through other(), or change HermanoBackend settings partway through; such
 * a setting holds for the rest of that test.
 */
package mx.com.zenranor.hermano

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mx.com.zenranor.hermano.stub.HermanoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class AccessTest : AppScreens() {
    /**
     * Matches text and click action together, so a label with the same words as a button is not
     * picked. Unlike node(), this neither waits for idle nor scrolls.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    private val created = "Cuenta creada. Ya puedes iniciar sesión."

    private fun register(alias: String, invitation: String? = null, email: String = "$alias@hermano.test") {
        invitation?.let { type("Código de invitación", it) }
        type("Apodo", alias)
        type("Correo electrónico", email)
        type("Contraseña", "una-clave-larga")
        // onNode fails when more than one node matches, so the form must have exactly one
        // toggleable control.
        rule.onNode(isToggleable()).performClick()
        button("Crear cuenta").performClick()
        // Waits until the model is no longer busy, so the caller's next check sees the server's
        // reply.
        idle()
    }

    @Test
    fun startsSecureOnSignInAndPollsCallsWhileResumed() {
        // FLAG_SECURE is checked right after launch, on the sign-in screen, before anyone has
        // signed in.
        assertNotEquals(0, rule.activity.window.attributes.flags and FLAG_SECURE)
        button("Entrar").assertIsNotEnabled()
        signIn("ana@hermano.test", "ana-clave-segura")
        val invitation = "Tienes una invitación a videollamada."
        assertFalse(present(invitation))
        val diego = other("diego@hermano.test", "diego-clave-segura")
        // Diego, through his own client, accepts video on his first connection and keeps the
        // returned call id so he can end the call later. For the invitation to reach Ana, that
        // first connection must be the one with her.
        val call = runBlocking {
            val id = diego.get("connections").rows("connections")[0].getString("id")
            diego.post("video/connections/$id", json("accepted" to true, "consentVersion" to VIDEO_AGREEMENT))
                .getJSONObject("call").getString("id")
        }
        // Advancing the main looper 30 s runs work scheduled on it while the activity is resumed;
        // waitUntil then allows up to 10 s for the banner to show.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        rule.waitUntil(10_000) { present(invitation) }
        // Ends the call, passing revision 1 as the revision it expects.
        runBlocking { diego.post("video/$call/decision", json("action" to "end", "revision" to 1)) }
        // In STARTED the activity is no longer resumed. Advancing 60 s, sleeping and idling again
        // gives pending work time to run, yet model.incomingCalls still holds the ended call, so
        // it was not refreshed in that state.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        Thread.sleep(2000)
        ShadowLooper.idleMainLooper()
        assertTrue(model.incomingCalls.isNotEmpty())
        // Once the activity is resumed again, the ended call is dropped and the banner disappears
        // within 10 s.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { !present(invitation) }
    }

    @Test
    fun signInAndSignOut() {
        type("Correo", "ana@hermano.test")
        type("Contraseña", "otra-clave")
        tap("Entrar")
        // A wrong password shows the error and leaves model.user null.
        shows("Correo o contraseña incorrectos.")
        assertNull(model.user)
        signIn("ana@hermano.test", "ana-clave-segura")
        shows("Aquí hay un lugar para ti, Ana.")
        tap("Cerrar sesión")
        shows("Entrar")
        assertNull(model.user)
        // After sign-out, the app's own client gets 401 from auth/me, which HermanoApi reports as
        // an ApiError carrying the status.
        val failure = runCatching { runBlocking { model.api.get("auth/me") } }.exceptionOrNull()
        assertEquals(401, (failure as ApiError).status)
    }

    @Test
    fun registersInEachMode() {
        // The first registration needs no invitation code in the reset backend's default mode.
        tap("Registrar cuenta")
        register("Gael")
        shows(created)
        tap("Volver a iniciar sesión")
        signIn("gael@hermano.test", "una-clave-larga")
        shows("Aquí hay un lugar para ti, Gael.")
        tap("Cerrar sesión")
        // registrationMode is set directly on HermanoBackend and stays in force for the rest of
        // this test.
        HermanoBackend.registrationMode = "invite"
        tap("Registrar cuenta")
        register("Hugo", "no-es-un-codigo")
        // An invalid code puts an error semantic on the invitation field and keeps Crear cuenta
        // disabled. Replacing it with a fresh code from newInvitation lets the same form submit.
        rule.onNode(hasText("Código de invitación") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            .assertExists()
        button("Crear cuenta").assertIsNotEnabled()
        type("Código de invitación", HermanoBackend.newInvitation())
        button("Crear cuenta").performClick()
        shows(created)
        tap("Volver a iniciar sesión")
        tap("Registrar cuenta")
        // A pasted link that carries a fresh code in its fragment also registers.
        register("Ines", "https://invite.example/registro#invitacion=${HermanoBackend.newInvitation()}")
        shows(created)
        tap("Volver a iniciar sesión")
        HermanoBackend.registrationMode = "closed"
        tap("Registrar cuenta")
        // In closed mode a notice replaces the form, so the Apodo field is absent.
        shows("El registro no está disponible por ahora.")
        assertFalse(present("Apodo"))
    }

    @Test
    fun registrationFailuresKeepTheForm() {
        // With the server stopped, opening registration shows the connection error. After a
        // restart, Reintentar loads the form.
        HermanoBackend.stop()
        tap("Registrar cuenta")
        shows("No pudimos comunicarnos con Hermano. Intenta de nuevo.")
        HermanoBackend.start()
        tap("Reintentar")
        register("Ana", email = "ana@hermano.test")
        shows("Ya existe una cuenta con ese correo.")
        button("Crear cuenta").assertIsEnabled()
    }

    @Test
    fun recoveryIsNeutral() {
        tap("Recuperar contraseña")
        type("Correo electrónico", "nadie@hermano")
        // An address without a dotted domain keeps the send button disabled.
        button("Enviar enlace de recuperación").assertIsNotEnabled()
        type("Correo electrónico", "nadie@hermano.test")
        tap("Enviar enlace de recuperación")
        // The same neutral message shows for an address with no account, and recoveryRequested is
        // set.
        shows("Si el correo está registrado, recibirás un enlace de recuperación.")
        assertTrue(model.recoveryRequested)
    }
}
