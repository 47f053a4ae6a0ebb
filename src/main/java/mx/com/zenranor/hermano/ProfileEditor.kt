/*
 * Builds the Compose profile editor. When the model has no draft it shows a retry page. Otherwise
 * LoadedProfile edits a local copy of the draft through the checkbox, text-field and dropdown
 * helpers at the end of the file. A photo can come from the system picker or from a drag-and-drop;
 * both go through one choose function, which prepares the image in a coroutine and shows a preview
 * that needs its own consent before upload. Both save buttons need the agreement checkbox, a valid
 * draft and the model's agreement version to match PROFILE_AGREEMENT.
 */
package mx.com.zenranor.hermano

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Keys are the values stored in the draft and the strings are the shown labels; the empty key is
 * the "not chosen" value, so a fresh draft with role "" still gets a label in OptionMenu.
 */
private val roles = mapOf(
    "" to "Sin elegir",
    "seek" to "Busco acompañamiento",
    "support" to "Quiero acompañar",
    "both" to "Ambas cosas"
)
/**
 * As with roles, the empty key stands for no preference and is a selectable menu entry.
 */
private val formats = mapOf(
    "" to "Sin preferencia",
    "individual" to "Individual",
    "group" to "En grupo",
    "either" to "Cualquiera"
)
/**
 * Each key is toggled in and out of draft.topics by its own checkbox; there is no empty key
 * because leaving every box unticked is allowed.
 */
private val topics = mapOf(
    "depression" to "Depresión",
    "separation" to "Pérdida de pareja",
    "grief" to "Pérdida de un ser querido",
    "addictions" to "Adicciones"
)
/**
 * Checkboxes are rendered in the map's insertion order, and each key is added to or removed from
 * draft.availability.
 */
private val slots = mapOf(
    "weekday_morning" to "Entre semana · mañana",
    "weekday_afternoon" to "Entre semana · tarde",
    "weekday_evening" to "Entre semana · noche",
    "weekend_morning" to "Fin de semana · mañana",
    "weekend_afternoon" to "Fin de semana · tarde",
    "weekend_evening" to "Fin de semana · noche"
)

@Composable
fun ProfileEditor(model: HermanoModel) {
    // With no draft, the elvis returns early with a fallback page, so LoadedProfile is only ever
    // reached with a non-null draft; both buttons on this page call retryProfile.
    val initial = model.profileDraft
        ?: return ListPage {
            item { TextButton({ model.retryProfile() }, enabled = !model.busy) { Text("Crear mi perfil") } }
            item { Text("No pudimos cargar tu perfil.") }
            // While busy, the retry button is left out of the list rather than shown disabled.
            if (!model.busy) item {
                OutlinedButton({ model.retryProfile() }) { Text("Reintentar") }
            }
        }
    // A new draft from the model resets all local editing state.
    key(initial) { LoadedProfile(model, initial) }
}

@Composable
private fun LoadedProfile(model: HermanoModel, initial: ProfileDraft) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so initial is read only on first composition; a later draft only
    // arrives through the key() in ProfileEditor, which discards all of this state.
    val draft = remember { mutableStateOf(initial) }
    val accepted = remember { mutableStateOf(false) }
    val photoAccepted = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<PreparedPhoto?>(null) }
    val loadingPhoto = remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateOf(false) }
    // One flag gates every input, so nothing can be edited or saved while the model is busy or a
    // photo is still being prepared.
    val enabled = !model.busy && !loadingPhoto.value
    val photoStatus = model.photoStatus
    // A missing status or an absent flag both count as having no saved photo.
    val hasPhoto = photoStatus?.optBoolean("hasPhoto") == true

    // On an ignored call the release callback still runs, so drag permissions are returned even
    // when the drop is not used; old preview, consent and error are cleared before loading so
    // consent never carries over to a new image.
    fun choose(uri: Uri, release: () -> Unit = {}) {
        if (model.busy || loadingPhoto.value) return release()
        loadingPhoto.value = true
        photoAccepted.value = false
        preview.value = null
        photoError.value = null
        scope.launch {
            // Cancellation is rethrown so the coroutine stops when the screen leaves composition;
            // any other failure becomes the format and size message, and finally clears the
            // spinner and releases permissions in every outcome.
            try {
                preview.value = preparePhoto(context.contentResolver, uri)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                photoError.value = "Elige una foto JPG, PNG o WebP de hasta 20 MB."
            } finally {
                loadingPhoto.value = false
                release()
            }
        }
    }
    // The picker yields null when the user backs out, and then nothing changes.
    val selectPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { choose(it) }
    }
    // rememberUpdatedState lets the once-created drop target always call the newest lambda, which
    // reads the current enabled flag and context.
    val handleDrop by rememberUpdatedState<(DragAndDropEvent) -> Boolean> { event ->
        val android = event.toAndroidDragEvent()
        // Only a drop with exactly one clip item that carries a URI is used; two items, or a
        // text-only item, leave uri null and the drop is refused.
        val uri = android.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
        val activity = context as? Activity
        if (!enabled || uri == null || activity == null) false
        else {
            // The permission grant gives temporary read access to the dropped URI; it may be null,
            // and it is released by choose once preparation ends.
            val release = activity.requestDragAndDropPermissions(android)
            choose(uri) { release?.release() }
            true
        }
    }
    // Created once so the modifier keeps the same target object across recompositions.
    val target = remember {
        object : DragAndDropTarget { override fun onDrop(event: DragAndDropEvent): Boolean = handleDrop(event) }
    }
    val canSave = enabled && accepted.value && draft.value.valid && model.profileVersion == PROFILE_AGREEMENT

    ListPage {
        item { TextButton({ model.retryProfile() }, enabled = !model.busy) { Text("Actualizar borrador") } }
        item { Text("Mi perfil") }
        item {
            Panel {
                Text("Tu foto", style = MaterialTheme.typography.titleLarge)
                Text(if (hasPhoto) "Ya tienes una foto guardada." else "Añade una foto para completar tu perfil.")
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 56.dp).dragAndDropTarget(
                        shouldStartDragAndDrop = { it.toAndroidDragEvent().clipDescription?.hasMimeType("image/*") == true },
                        target = target
                    ),
                    Alignment.CenterStart
                ) { Text("Arrastra una imagen aquí o usa el selector.") }
                OutlinedButton({ selectPhoto.launch("image/*") }, enabled = enabled) { Text("Elegir foto") }
                if (loadingPhoto.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                photoError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // This block exists only after preparePhoto succeeded; the bitmap is for display,
                // while photo.jpeg is what gets uploaded.
                preview.value?.let { photo ->
                    Image(photo.preview.asImageBitmap(), "Vista previa de la foto elegida", Modifier.size(136.dp))
                    Choice(
                        "Autorizo compartir mi foto según los permisos del perfil, conexiones y revisión.",
                        photoAccepted.value,
                        enabled
                    ) { photoAccepted.value = it }
                    // The upload callback clears the preview and consent. The button also needs
                    // the photo status version to equal PHOTO_AGREEMENT, so it stays disabled when
                    // the status is null.
                    Button(
                        { model.uploadPhoto(photo.jpeg, photoAccepted.value) { preview.value = null; photoAccepted.value = false } },
                        enabled = enabled && photoAccepted.value && model.photoStatus?.optString("version") == PHOTO_AGREEMENT
                    ) { Text("Guardar esta foto") }
                    TextButton({ preview.value = null; photoAccepted.value = false }, enabled = enabled) {
                        Text("Cancelar selección")
                    }
                }
                // A null photo status also shows this note, because the null-safe call yields
                // null, which never equals the constant.
                if (model.photoStatus?.optString("version") != PHOTO_AGREEMENT) {
                    Text("Actualiza la app o guarda tu foto en la web para aceptar el aviso vigente.")
                }
                // This only opens the confirmation dialog at the end of LoadedProfile; nothing is
                // removed until it is confirmed.
                if (hasPhoto) TextButton({ removing.value = true }, enabled = enabled) { Text("Retirar foto y dejar perfil incompleto") }
                Text("Cambiar la foto puede iniciar una nueva revisión como acompañante. Retirarla deja tu perfil incompleto.")
            }
        }
        item {
            Panel {
                Text("Cómo quieres participar", style = MaterialTheme.typography.titleLarge)
                // The nickname is limited to 60 characters on one line, and Field drops any edit
                // that would exceed that.
                Field("Apodo", draft.value.alias, enabled, 60, true) { draft.value = draft.value.copy(alias = it) }
                OptionMenu("Participación", draft.value.role, roles, enabled) { draft.value = draft.value.copy(role = it) }
                OptionMenu("Formato", draft.value.format, formats, enabled) { draft.value = draft.value.copy(format = it) }
            }
        }
        item {
            Panel {
                Text("Temas opcionales", style = MaterialTheme.typography.titleLarge)
                Text("Los temas pueden revelar información sensible. Puedes dejar esta sección vacía.")
                // Each toggle builds a new draft with copy, so the state object changes and the
                // list recomposes; deselecting removes the key and selecting adds it.
                topics.forEach { (key, label) ->
                    Choice(label, key in draft.value.topics, enabled) { selected ->
                        draft.value = draft.value.copy(
                            topics = if (selected) draft.value.topics + key else draft.value.topics - key
                        )
                    }
                }
                Choice("Mostrar mis temas en mi tarjeta", draft.value.shareTopics, enabled) { draft.value = draft.value.copy(shareTopics = it) }
            }
        }
        item {
            Panel {
                Text("Disponibilidad opcional", style = MaterialTheme.typography.titleLarge)
                slots.forEach { (key, label) ->
                    Choice(label, key in draft.value.availability, enabled) { selected ->
                        draft.value = draft.value.copy(
                            availability = if (selected) draft.value.availability + key else draft.value.availability - key
                        )
                    }
                }
                Choice("Permitir comparar mis horarios", draft.value.availabilityMatching, enabled) {
                    draft.value = draft.value.copy(availabilityMatching = it)
                }
            }
        }
        item {
            Panel {
                Text("Respuestas privadas opcionales", style = MaterialTheme.typography.titleLarge)
                // Limits are 500, 1000 and 500 characters, enforced per edit by Field.
                Field("Qué esperas encontrar", draft.value.goal, enabled, 500) { draft.value = draft.value.copy(goal = it) }
                Field("Experiencia", draft.value.experience, enabled, 1000) { draft.value = draft.value.copy(experience = it) }
                Field("Límites", draft.value.boundaries, enabled, 500) { draft.value = draft.value.copy(boundaries = it) }
            }
        }
        item {
            Panel {
                WebButton("Leer acuerdos de participación", "/acuerdos")
                WebButton("Leer aviso de privacidad", "/privacidad")
                // Acceptance lives only on this screen and resets to false whenever the model
                // supplies a new draft.
                Choice("Leí y acepto los acuerdos vigentes y los permisos seleccionados.", accepted.value, enabled) { accepted.value = it }
                Text("Puedes guardar un borrador sin foto. Para completar el perfil necesitas elegir cómo participar y guardar una foto.")
                if (model.profileVersion != PROFILE_AGREEMENT) {
                    Text("Actualiza la app o guarda tu perfil en la web para aceptar los acuerdos vigentes.")
                }
                // Validity comes from ProfileDraft itself; this line only shows the hint while it
                // is false.
                if (!draft.value.valid) Text("Revisa el apodo y la longitud de tus respuestas.")
                // Both buttons send the same draft and acceptance; only the final boolean differs,
                // false here and true for the other button.
                OutlinedButton(
                    { model.saveProfile(draft.value, accepted.value, false) },
                    enabled = canSave
                ) { Text("Guardar borrador") }
                // This also needs a saved photo, a chosen role and no pending unsaved preview,
                // which matches the requirement stated in the note above.
                Button(
                    { model.saveProfile(draft.value, accepted.value, true) },
                    enabled = canSave && hasPhoto && draft.value.role.isNotEmpty() && preview.value == null
                ) { Text("Aceptar acuerdos") }
            }
        }
    }
    // The dialog is drawn outside the list. Dismissing and confirming both close it, and only
    // confirming calls removePhoto, whose callback clears any preview and consent.
    if (removing.value) Confirm(
        "Retirar foto",
        "Tu perfil quedará incompleto y se cerrarán las conexiones afectadas.",
        "Retirar foto",
        { removing.value = false }
    ) {
        removing.value = false
        model.removePhoto { preview.value = null; photoAccepted.value = false }
    }
}

/**
 * Only the checkbox toggles; tapping the label does nothing.
 */
@Composable
private fun Choice(label: String, value: Boolean, enabled: Boolean, update: (Boolean) -> Unit) =
    Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Checkbox(value, update, enabled = enabled)
        Text(label)
    }

/**
 * An edit that is too long is rejected whole, not truncated: with limit 60 and 58 characters
 * typed, pasting 5 more gives 63, so the field keeps the original 58.
 */
@Composable
private fun Field(label: String, value: String, enabled: Boolean, limit: Int, single: Boolean = false, update: (String) -> Unit) =
    OutlinedTextField(value, { it.takeIf { text -> text.length <= limit }?.let(update) }, Modifier.fillMaxWidth(), enabled, label = { Text(label) }, singleLine = single, maxLines = if (single) 1 else 4)

@Composable
private fun OptionMenu(label: String, value: String, options: Map<String, String>, enabled: Boolean, update: (String) -> Unit) {
    // Each menu keeps its own open state.
    val expanded = remember { mutableStateOf(false) }
    Box(Modifier, Alignment.TopStart) {
        // The button shows the label for the current key; a key missing from the map shows nothing
        // after the dot.
        OutlinedButton({ expanded.value = true }, enabled = enabled) { Text("$label · ${options[value].orEmpty()}") }
        DropdownMenu(expanded.value, { expanded.value = false }) {
            // Choosing an item reports its key and closes the menu; items follow the map's
            // insertion order.
            options.forEach { (key, text) -> DropdownMenuItem({ Text(text) }, { update(key); expanded.value = false }) }
        }
    }
}
