package mx.com.zenranor.hermano

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ReportDialog(
    stats: Stats?,
    hideGroup: Boolean,
    dismiss: () -> Unit,
    send: (String, String) -> Unit,
    setHideGroup: (Boolean) -> Unit
) {
    // rememberSaveable keeps the chosen reason and typed detail across configuration changes. Both
    // reset to empty when the dialog leaves composition.
    var reason by rememberSaveable { mutableStateOf("") }
    var detail by rememberSaveable { mutableStateOf("") }
    val options = listOf("Me está molestando", "Es spam", "Contenido inapropiado", "Suplantación de identidad", "Otro motivo")
    // Confirm stays disabled until a reason is picked. send receives the reason and the detail
    // exactly as typed, which may be blank.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = { send(reason, detail) }, enabled = reason.isNotBlank()) {
                Text("Enviar reporte")
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Text("Reportar chat")
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp)) {
                Text("Envia este chat para revisión.", style = MaterialTheme.typography.bodyLarge)
                Spacer(modifier = Modifier.height(6.dp))
                Text("Selecciona un motivo")
                // The whole row and its radio button both set reason, so exactly one option is
                // selected at a time.
                options.forEach { option ->
                    ListItem(
                        headlineContent = { Text(option) },
                        leadingContent = { RadioButton(selected = reason == option, onClick = {
                            reason = option
                        }) },
                        modifier = Modifier.fillMaxWidth().clickable { reason = option }
                    )
                }
                // This compares against the literal option text, so renaming "Otro motivo" in
                // options must be matched here or the label never switches to required.
                Text(if (reason == "Otro motivo") "Motivo *" else "Motivo adicional (opcional)")
                OutlinedTextField(value = detail, onValueChange = {
                    detail = it
                }, placeholder = { Text("Escribe el motivo") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                // A null stats counts as not a group, so the plain "Eliminar chat" row shows. Both
                // rows read and write the same hideGroup flag, which the caller owns.
                if (stats?.isGroup == true) {
                    ListItem(
                        headlineContent = { Text("Eliminar chat y ocultar grupo") },
                        supportingContent = { Text("No volverás a ver este grupo.") },
                        trailingContent = { Switch(checked = hideGroup, onCheckedChange = setHideGroup) },
                        modifier = Modifier.fillMaxWidth().clickable { setHideGroup(!hideGroup) }
                    )
                } else {
                    ListItem(
                        headlineContent = { Text("Eliminar chat") },
                        supportingContent = { Text("Depende de los botones del contacto cuando apliquen.") },
                        trailingContent = { Switch(checked = hideGroup, onCheckedChange = setHideGroup) },
                        modifier = Modifier.fillMaxWidth().clickable { setHideGroup(!hideGroup) }
                    )
                }
            }
        }
    )
}

@Composable
fun Confirm(title: String, detail: String, label: String, dismiss: () -> Unit, action: () -> Unit) {
    // The confirm button only runs action, never dismiss. The caller's action must hide the dialog
    // itself.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = action) {
                Text(label)
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Text(title)
        },
        text = {
            Text(detail)
        }
    )
}

@Composable
fun ListPage(content: LazyListScope.() -> Unit) {
    // The 20dp content padding applies on all sides and scrolls with the items rather than
    // clipping them.
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(6.dp), Alignment.Start, content)
    }
}
