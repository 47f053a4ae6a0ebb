package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The send button stays disabled until the explanation has at least 10 non-blank characters. The
 * text is then passed untrimmed, and sending does not close the dialog.
 */
@Composable
private fun ReportDialog(dismiss: () -> Unit, send: (String, String) -> Unit) {
    // Starts on a valid key so a reason is always selected. It must match a key in reasons, or no
    // option shows as selected.
    var reason by remember { mutableStateOf("harassment") }
    // An edit that would pass 1000 characters is dropped whole, so an oversized paste is rejected
    // rather than cut.
    var detail by remember { mutableStateOf("") }
    val reasons = mapOf(
        "harassment" to "Acoso",
        "privacy" to "Privacidad",
        "unsafe" to "Conducta preocupante",
        "other" to "Otro motivo"
    )

    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Reportar") },
        text = {
            Column {
                Text("El equipo de moderación recibirá el mensaje reportado y tu explicación.")
                // mapOf keeps insertion order, so the options appear as listed. The key is what
                // gets sent, and the label is only shown.
                reasons.forEach { (key, label) ->
                    Row {
                        RadioButton(selected = reason == key, onClick = { reason = key })
                        TextButton(onClick = { reason = key }) { Text(label) }
                    }
                }
                // The explanation is capped at 1000 characters
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 1000) detail = it },
                    label = { Text("Explicación") },
                    maxLines = 3,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = detail.trim().length >= 10,
                onClick = { send(reason, detail) },
            ) { Text("Enviar") }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text("Cancelar") }
        },
    )
}
