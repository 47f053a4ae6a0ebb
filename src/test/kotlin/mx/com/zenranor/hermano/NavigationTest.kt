/*
 * Checks two things: that outbound links start a browser view intent for the right site path, and
 * that the system back button steps out of each nested screen one level at a time.
 * webLinksOpenTheBrowser first has another account send a video acceptance with the current
 * consent version over the API, so that a video invitation is waiting. systemBackStepsOut walks
 * from the access pages through the profile, data, chat and group screens, checking model fields
 * after each exit.
 */
package mx.com.zenranor.hermano

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NavigationTest : AppScreens() {
    private val home = "Aquí hay un lugar para ti, Ana."

    /**
     * Robolectric records started activities, and nextStartedActivity takes the next one, so each
     * call consumes the intent that this tap produced.
     */
    private fun opens(label: String, path: String) {
        tap(label)
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://hermano.example$path", intent.dataString)
    }

    private fun back(then: String) {
        // Back is dispatched on the UI thread through the activity's dispatcher, the same path the
        // system key uses.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shows(then)
    }

    @Test
    fun webLinksOpenTheBrowser() {
        val diego = other("diego@hermano.test", "diego-clave-segura")
        runBlocking {
            val id = diego.get("connections").rows("connections")[0].getString("id")
            diego.post("video/connections/$id", json("accepted" to true, "consentVersion" to VIDEO_AGREEMENT))
        }
        signIn("ana@hermano.test", "ana-clave-segura")
        opens("Aviso de privacidad", "/privacidad")
        tap("Unirme")
        tap("Videollamada")
        shows("Te invitan a una videollamada.")
        rule.onNode(isToggleable()).performClick()
        tap("Aceptar videollamada")
        // The conversation id is read from the model after accepting, so the expected path follows
        // whichever conversation the model opened.
        opens("Abrir conversación en la web", "/conversaciones/${model.conversation?.id}")
        tap("Cerrar")
        tap("Volver a Chats")
        tap("Grupos")
        tap("Abrir grupo")
        opens("Ver grupo en la web", "/grupos/${model.groupId}")
        tap("Mi espacio")
        tap("Editar mi perfil")
        opens("Leer acuerdos de participación", "/acuerdos")
    }

    @Test
    fun systemBackStepsOut() {
        tap("Registrar cuenta")
        back("Entrar")
        tap("Recuperar contraseña")
        back("Entrar")
        assertEquals(AccessPage.LOGIN, model.accessPage)
        signIn("ana@hermano.test", "ana-clave-segura")
        tap("Editar mi perfil")
        back(home)
        tap("Preparación")
        back(home)
        // Back must clear both editing flags, not only hide the screen.
        assertFalse(model.editingProfile || model.preparing)
        tap("Mis datos")
        tap("Bloqueos")
        // Two backs unwind two levels: from Bloqueos to the data page, then to home.
        back("Tus datos quedaron separados")
        back(home)
        tap("Chats")
        tap("Abrir chat")
        back("Conversaciones activas")
        assertNull(model.conversation)
        tap("Grupos")
        tap("Abrir grupo")
        tap("Ver chat")
        // From a group chat, the first back returns to the group and the second returns to the
        // catalog, clearing groupId.
        back("Miembros")
        back("Buscar por nombre o tema")
        assertNull(model.groupId)
    }
}
