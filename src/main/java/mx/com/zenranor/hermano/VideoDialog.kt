package mx.com.zenranor.hermano

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Compared for exact equality with the status "version"; any other value hides every call action
 * in the dialog.
 */
internal const val VIDEO_AGREEMENT = "2026-10-28.video.v1"

@Composable
internal fun VideoDialog(
    model: HermanoModel,
    connectionId: String,
    close: () -> Unit
) {
    val status = model.videoStatus
    val call = status?.optJSONObject("call")
    val id = call?.optString("id")
    // With no "call" object, id is null and revision is 0; these still reach decideVideo for
    // "create".
    val revision = call?.optInt("revision") ?: 0
    val state = call?.optString("state")
    val incoming = call?.optBoolean("incoming") == true
    // Keyed on call id and revision so a checked box is never carried over to a different call or
    // a newer revision of it.
    var accepted by remember(id, revision) { mutableStateOf(false) }
    // Dismissing from outside the dialog is ignored while a request is running.
    val closeFromAway = remember(model, close) { { if (!model.busy) close() } }

    AlertDialog(
        onDismissRequest = closeFromAway,
        confirmButton = {
            TextButton(onClick = model::refreshVideo, enabled = !model.busy) { Text("Actualizar") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !model.busy) { Text("Cerrar") } },
        title = { Text("Videollamada") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("La sala se abre en el navegador. Entra con la misma cuenta de Hermano.")
                model.error?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // return@Column ends only this column's content; the dialog buttons stay.
                if (status == null) {
                    Text(if (model.busy) "Consultando…" else "Actualiza para consultar la llamada.")
                    return@Column
                }
                // Both the "canCall" flag and a matching agreement version are required before any
                // action is offered.
                if (!status.optBoolean("canCall") || status.optString("version") != VIDEO_AGREEMENT) {
                    Text("La videollamada no está disponible desde esta pantalla.")
                    return@Column
                }
                when {
                    state == "accepted" -> {
                        Text("Invitación aceptada. Abre la conversación en la web y toca «Entrar a videollamada».")
                        // The web link needs the server to report consent and is hidden while a
                        // request runs.
                        if (!model.busy && call?.optBoolean("consented") == true) {
                            WebButton("Abrir conversación en la web", "/conversaciones/${connectionId}")
                        }
                        TextButton(
                            onClick = { model.decideVideo("end", id, revision, false) },
                            enabled = !model.busy
                        ) { Text("Cancelar invitación") }
                    }
                    // Only outgoing invitations land here; an incoming ringing call falls through
                    // to the branch below.
                    state == "ringing" && !incoming -> {
                        Text("Esperando la respuesta de la otra persona.")
                        TextButton(
                            onClick = { model.decideVideo("end", id, revision, false) },
                            enabled = !model.busy
                        ) { Text("Cancelar invitación") }
                    }
                    else -> {
                        // The branch below also covers no call and any other state, where the
                        // button creates a new invitation.
                        if (incoming && state == "ringing") Text("Te invitan a una videollamada.")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = accepted,
                                onCheckedChange = { accepted = it },
                                enabled = !model.busy
                            )
                            Text("Acepto usar Daily y compartir mi apodo y el audio o video que active. Puedo salir cuando quiera.")
                        }
                        // Only this action sends the checkbox value; "end" and "decline" always
                        // send false.
                        Button(
                            onClick = {
                                model.decideVideo(
                                    if (state == "ringing") "accept" else "create",
                                    id, revision, accepted
                                )
                            },
                            enabled = accepted && !model.busy
                        ) {
                            Text(if (state == "ringing") "Aceptar videollamada" else "Invitar a videollamada")
                        }
                        if (state == "ringing") {
                            TextButton(
                                onClick = { model.decideVideo("decline", id, revision, false) },
                                enabled = !model.busy
                            ) { Text("Rechazar") }
                        }
                    }
                }
            }
        }
    )
}
