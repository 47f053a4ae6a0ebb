/*
 * Tests the profile editor, photo choice and the photo preparation routine. The UI tests tick
 * checkboxes found by the label beside them and feed a picked image through the activity result
 * path that Robolectric provides. They also check that drafts and completion survive leaving the
 * screen, while preparePhoto is called directly and its output inspected. The MimeBitmapFactory
 * shadow is installed so that decoding byte arrays reports a MIME type as streams do, which the
 * 512x512 JPEG check reads.
 */
package mx.com.zenranor.hermano

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.Bitmap.CompressFormat.PNG
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Finds a toggleable whose very next sibling has the label text, pairing siblings with
 * zipWithNext, so a checkbox only matches when it sits immediately before its label under the same
 * parent; node(label) runs first on the label itself.
 */
fun AppScreens.boxBeside(label: String) = node(label).let {
    rule.onNode(isToggleable() and SemanticsMatcher(label) { box ->
        box.parent!!.children.zipWithNext().any { (a, b) -> a.id == box.id && hasText(label).matches(b) }
    })
}

/**
 * Encodes a blank bitmap of the given size at quality 90, giving real JPEG or PNG bytes that the
 * decoders read.
 */
private fun image(width: Int, height: Int, format: Bitmap.CompressFormat) = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it)
}.toByteArray()

@Config(shadows = [MimeBitmapFactory::class])
class ProfileTest : AppScreens() {
    private val agree = "Leí y acepto los acuerdos vigentes y los permisos seleccionados."

    private fun pick(bytes: ByteArray) {
        tap("Elegir foto")
        // The URI embeds the byte count, so each distinct payload gets its own registered stream.
        val uri = Uri.parse("content://fotos/${bytes.size}")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // Waits for either outcome, the save button of an accepted image or the error text, so the
        // caller can check which one appeared.
        rule.waitUntil(10_000) { present("Guardar esta foto") || present("Elige una foto", true) }
    }

    @Test
    fun draftIsSavedAndComesBack() {
        signIn("fer@hermano.test", "fer-clave-segura1")
        tap("Completar mi perfil")
        tap("Participación · Sin elegir")
        tap("Quiero acompañar")
        boxBeside("Adicciones").performClick()
        boxBeside("Fin de semana · tarde").performClick()
        boxBeside(agree).performClick()
        // A one-letter alias is too short, so both save and accept are disabled and the hint is
        // shown.
        type("Apodo", "F")
        shows("Revisa el apodo y la longitud de tus respuestas.")
        node("Guardar borrador").assertIsNotEnabled()
        node("Aceptar acuerdos").assertIsNotEnabled()
        type("Apodo", "Fernanda")
        type("Qué esperas encontrar", "Hablar con alguien")
        tap("Guardar borrador")
        shows("Borrador guardado.")
        // Saving the draft already updates the greeting with the new alias.
        shows("Aquí hay un lugar para ti, Fernanda.")
        tap("Completar mi perfil")
        shows("Participación · Quiero acompañar")
        shows("Hablar con alguien")
        boxBeside("Adicciones").assertIsOn()
        boxBeside("Fin de semana · tarde").assertIsOn()
    }

    @Test
    fun photoCompletesProfileAndRemovingItUndoesThat() {
        signIn("fer@hermano.test", "fer-clave-segura1")
        tap("Completar mi perfil")
        // Text bytes are refused with the format and size hint; the 900x600 PNG is accepted and
        // previewed, but saving waits for the sharing consent.
        pick("no soy una foto".toByteArray())
        shows("Elige una foto JPG, PNG o WebP de hasta 20 MB.")
        pick(image(900, 600, PNG))
        rule.onNodeWithContentDescription("Vista previa de la foto elegida").assertExists()
        node("Guardar esta foto").assertIsNotEnabled()
        boxBeside("Autorizo compartir mi foto según los permisos del perfil, conexiones y revisión.").performClick()
        tap("Guardar esta foto")
        shows("Foto guardada.")
        shows("Ya tienes una foto guardada.")
        tap("Participación · Sin elegir")
        tap("Ambas cosas")
        boxBeside(agree).performClick()
        tap("Aceptar acuerdos")
        shows("Tu perfil está completo.")
        shows("Tu perfil está completo")
        tap("Editar mi perfil")
        // Removing the photo undoes completeness, and after returning home and tapping + the
        // completion prompt is back.
        tap("Retirar foto y dejar perfil incompleto")
        rule.onNode(hasText("Retirar foto") and hasClickAction()).performClick()
        shows("Foto retirada. Tu perfil queda por completar.")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        tap("+")
        shows("Completa tu perfil")
    }

    @Test
    fun preparePhotoRefusesNonImagesAndReducesToOneSquareJpeg() {
        assertThrows(IllegalArgumentException::class.java) { preparePhoto("no soy una foto".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { preparePhoto(rule.activity.contentResolver, Uri.parse("file:///sdcard/foto.jpg")) }
        }
        val file = File.createTempFile("foto", ".jpg").apply { writeBytes(image(3200, 1600, JPEG)) }
        // EXIF orientation 6 asks for a 90 degree clockwise turn, so the output must be rotated
        // upright.
        ExifInterface(file).run { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val photo = preparePhoto(file.readBytes())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(photo.jpeg, 0, photo.jpeg.size, bounds)
        // The result is a 512x512 JPEG under 500,000 bytes, with a preview bitmap of the same
        // size.
        assertEquals("image/jpeg 512x512", "${bounds.outMimeType} ${bounds.outWidth}x${bounds.outHeight}")
        assertEquals(512 to 512, photo.preview.width to photo.preview.height)
        assertTrue(photo.jpeg.size < 500_000)
        // Legacy graphics draw no pixels, but record each step: 800x400 sampled, turned upright, centre crop.
        val steps = shadowOf(photo.preview).description
        // The numbers: 3200x1600 divided by 4 is 800x400, the 90 degree turn gives 400x800, and
        // the centred 400 square starts (800 - 400) / 2 = 200 rows down, hence Rect(0, 200 - 400,
        // 600).
        assertTrue(steps, "inSampleSize=4" in steps && "rotate 90.0" in steps && "Rect(0, 200 - 400, 600)" in steps)
    }
}
