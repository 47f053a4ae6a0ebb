/*
 * Keeps a private mood and note for each private conversation, and lets the user switch two notice
 * preferences. FollowupPanel reads the model's overview JSON for preferences, followups keyed by
 * connectionId, and connection rows. Each row's buttons set the editing or removing state, which
 * opens FollowupEditor or Confirm after the list. Saves, deletes and refreshes go through model
 * calls, and those controls are disabled while model.busy is set.
 */
package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A linked map keeps insertion order, so the dropdown lists "Sin elegir" first. The empty key
 * means no mood was chosen, and its label is the fallback for unknown values.
 */
val moods = linkedMapOf(
    "" to "Sin elegir",
    "supported" to "Me sentí acompañado/a",
    "same" to "Me sentí igual",
    "difficult" to "La conversación me resultó difícil"
)

/**
 * For example, mood "" with note "  " fails, mood "same" with an empty note passes, and mood
 * "happy" fails because it is not a key.
 */
fun validFollowup(mood: String, note: String) =
    mood in moods && note.trim().length <= 500 && (mood.isNotEmpty() || note.isNotBlank())

@Composable
internal fun FollowupPanel(model: HermanoModel) {
    val preferences = model.overview?.optJSONObject("preferences")
    // Keyed on preferences, so the checkbox state resets whenever a new preferences object
    // arrives. A missing key reads as false.
    var inbox by remember(preferences) { mutableStateOf(preferences?.optBoolean("inboxNotices") == true) }
    var reminders by remember(preferences) { mutableStateOf(preferences?.optBoolean("followupReminders") == true) }
    // Keyed on model.overview, so a reloaded overview closes any open editor or confirmation.
    var editing by remember(model.overview) { mutableStateOf<String?>(null) }
    var removing by remember(model.overview) { mutableStateOf<String?>(null) }
    // associateBy keeps the last row when two followups share a connectionId.
    val followups = model.overview?.rows("followups").orEmpty().associateBy { it.getString("connectionId") }
    val connections = model.overview?.rows("connections").orEmpty()
    ListPage {
        item { AccountBack(model) }; item { Hero("Bienestar respetuoso", "Notas privadas y avisos opcionales. No generamos el mensaje por ti ni publicamos estas respuestas.") }
        item { RefreshFollowup(model) }
        if (preferences != null) item { Panel {
            Text("Avisos dentro de Hermano", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = inbox, onCheckedChange = { inbox = it }, enabled = !model.busy); Text("Mostrar solicitudes pendientes en Mi espacio") }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = reminders, onCheckedChange = { reminders = it }, enabled = !model.busy); Text("Recordar el seguimiento de conversaciones cerradas") }
            // Enabled only when a checkbox differs from the stored value. If inboxNotices is true
            // and inbox is still true, and reminders also matches, the button stays disabled.
            Button(onClick = { model.savePreferences(inbox, reminders) }, enabled = !model.busy && (inbox != (preferences.optBoolean("inboxNotices")) || reminders != preferences.optBoolean("followupReminders"))) { Text("Guardar avisos") }
        } }
        // Shown only after the overview has loaded; while it is null the list shows no message.
        if (model.overview != null && connections.isEmpty()) item { Empty("Todavía no hay conversaciones privadas para registrar.") }
        // Connection ids must be unique here, as lazy list keys require.
        items(connections, key = { it.getString("id") }) { connection ->
            FollowupConnectionItem(connection, followups, { editing = it }, model, { removing = it })
        }
    }
    // editing holds a connection id. A missing followup opens an empty editor for a new note. The
    // dialog closes before the save call.
    editing?.let { connection ->
        FollowupEditor(followups[connection], { editing = null }) { mood, note -> editing = null; model.saveFollowup(connection, mood, note) }
    }
    // removing holds the followup's own id, not the connection id.
    removing?.let { id ->
        Confirm("Eliminar seguimiento", "Se borrará la nota privada de esta conversación.", "Eliminar", { removing = null }) { removing = null; model.deleteFollowup(id) }
    }
}

@Composable
private fun RefreshFollowup(model: HermanoModel) {
    TextButton(onClick = model::refreshFollowup, enabled = !model.busy) { Text("Actualizar recordatorios") }
}

@Composable
private fun FollowupEditor(
    initial: JSONObject?, onDismiss: () -> Unit, onSave: (String, String) -> Unit
) {
    // A mood that is absent or not a string starts as "", which means no mood is chosen.
    var mood by remember { mutableStateOf((initial?.opt("mood") as? String).orEmpty()) }
    var note by remember { mutableStateOf(initial?.optString("note").orEmpty()) }
    var expanded by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Registro personal") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Falls back to the "Sin elegir" label if the saved mood is not a key of moods.
                Box { OutlinedButton(onClick = { expanded = true }) { Text(moods[mood] ?: moods.getValue("")) }
                    DropdownMenu(expanded, { expanded = false }) { moods.forEach { (value, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { mood = value; expanded = false }) } }
                }
                // An edit that would pass 500 characters is dropped whole, so a long paste leaves
                // the note unchanged. The counter shows the untrimmed length.
                OutlinedTextField(note, { if (it.length <= 500) note = it }, label = { Text("Nota breve privada") }, supportingText = { Text("${note.length}/500") }, maxLines = 4)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(mood, note) }, enabled = validFollowup(mood, note)) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

@Composable
private fun Hero(title: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Heading(title)
        Text(text)
    }
}

@Composable
private fun Empty(text: String) {
    Text(text, color = Dim)
}

// One private conversation, open or closed, with its saved followup if there is one.
@Composable
private fun FollowupConnectionItem(
    connection: JSONObject, followups: Map<String, JSONObject>, edit: (String) -> Unit, model: HermanoModel, remove: (String) -> Unit
) {
    val followup = followups[connection.getString("id")]
    Panel {
        Text(connection.optString("alias"), style = MaterialTheme.typography.titleMedium)
        // The available flag alone decides between open and closed.
        Text(if (connection.optBoolean("available")) "Conversación abierta" else "Conversación cerrada")
        followup?.let {
            // A missing or unknown mood shows the "Sin elegir" label.
            Text(moods[it.optString("mood")] ?: moods.getValue(""))
            Text(it.optString("note"), color = Dim)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Edit passes the connection id, while Eliminar below passes the followup's id.
            OutlinedButton(onClick = { edit(connection.getString("id")) }, enabled = !model.busy) {
                Text(if (followup == null) "Escribir nota" else "Editar nota")
            }
            if (followup != null) TextButton(onClick = { remove(followup.getString("id")) }, enabled = !model.busy) { Text("Eliminar") }
        }
    }
}
