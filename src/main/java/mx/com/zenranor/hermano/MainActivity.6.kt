package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private fun selectInboxFilter(option: InboxFilter, filter: MutableState<InboxFilter>, filterOpen: MutableState<Boolean>) {
    filter.value = option
    filterOpen.value = false
}
private fun decideInboxRequest(model: HermanoModel, request: JSONObject, action: String, selected: MutableState<JSONObject?>) {
    // The selection is cleared before deciding, so the detail closes as the decision is sent.
    selected.value = null
    model.decide(request, action)
}
@Composable
private fun Chat(model: HermanoModel, peer: ChatTarget) {
    // A pending video-call invitation opens the invitation dialog by itself.
    val showVideo = remember { mutableStateOf(model.videoStatus != null) }
    // showVideo can stay true in a group or when sending is off, but the dialog only appears for a
    // one-to-one chat that can send.
    if (showVideo.value && model.canSend && !peer.group) {
        VideoDialog(model, peer.id) { showVideo.value = false }
    }
    // true: block the account, false: end the connection, null: no confirmation shown.
    val closing = remember { mutableStateOf<Boolean?>(null) }
    // Holds the message being reported. Null means the report dialog is closed.
    val reporting = remember { mutableStateOf<JSONObject?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = { model.exitChat() }, enabled = !model.busy) {
            Text(if (peer.group) "Volver al grupo" else "Volver a Chats")
        }
        Heading(peer.title)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!peer.group && model.canSend) {
                OutlinedButton(onClick = { showVideo.value = true }, enabled = !model.busy) { Text("Videollamada") }
            }
            Refresh(model)
        }
        HorizontalDivider()
        LazyColumn(
            modifier = Modifier.weight(1f),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The list is laid out from the bottom, so the newest message sits at the bottom.
            val messages = model.messages.asReversed()
            // Message ids must be unique, because duplicate keys make the LazyColumn throw. A
            // message without "id" or "outbound" fails here with a JSONException.
            items(messages, key = { it.getString("id") }) { message ->
                val outbound = message.getBoolean("outbound")
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = if (outbound) Alignment.End else Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // In a group, inbound messages show who wrote them.
                    val sender = if (peer.group && !outbound) "${message.getString("senderLabel")}\n" else ""
                    Text("${sender}${message.getString("text")}")
                    if (!outbound) {
                        Button(
                            onClick = { reporting.value = message },
                            enabled = !model.busy
                        ) { Text("Reportar a Hermano") }
                    }
                }
            }
            // With reverseLayout, items added after the messages appear above them, so this button
            // sits above the oldest loaded message.
            if (model.hasOlder) {
                item {
                    TextButton(onClick = { model.older() }, enabled = !model.busy) {
                        Text("Cargar mensajes anteriores")
                    }
                }
            }
            // Hidden while busy so "Sin mensajes" does not flash during a load that may still
            // bring messages.
            if (model.messages.isEmpty() && !model.busy) {
                item { Text("Sin mensajes") }
            }
        }
        if (model.canSend) {
            // Locked while a send is being retried, so the retry sends the same text that failed.
            OutlinedTextField(
                value = model.draft,
                onValueChange = { model.edit(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.busy && !model.retrying,
                label = { Text("Mensaje") },
                maxLines = 3
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One button both sends and retries. A blank draft disables it in either mode.
                Button(
                    onClick = { model.send() },
                    enabled = !model.busy && model.draft.isNotBlank()
                ) {
                    Text(if (model.retrying) "Reintentar envío" else "Enviar mensaje")
                }
                if (model.retrying) {
                    TextButton(onClick = { model.discard() }, enabled = !model.busy) {
                        Text("Descartar")
                    }
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!peer.group) {
                OutlinedButton(
                    onClick = { closing.value = true },
                    enabled = !model.busy
                ) { Text("Bloquear cuenta") }
                OutlinedButton(
                    onClick = { closing.value = false },
                    enabled = !model.busy
                ) { Text("Terminar conexión") }
            }
        }
    }
    closing.value?.let { block ->
        Confirm(
            if (block) "Bloquear cuenta" else "Terminar conexión",
            "Esto detiene el intercambio de nuevos mensajes.",
            "Confirmar",
            { closing.value = null },
            {
                // The confirmation is cleared before the action runs, so the dialog closes
                // whatever block or conclude then does.
                closing.value = null
                if (block) model.block() else model.conclude()
            }
        )
    }
    reporting.value?.let { report ->
        ReportDialog(
            { reporting.value = null },
            { note, evidence ->
                reporting.value = null
                // Reports the message captured when its button was pressed, even if the list has
                // changed since.
                model.report(report, note, evidence)
            }
        )
    }
}
