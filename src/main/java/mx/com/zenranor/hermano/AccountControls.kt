/*
 * Renders the account sub-panels in Compose: AccountControls picks one from the AccountPanel
 * value, and every action goes to HermanoModel. The data panel only switches panels through
 * openAccountPanel. The blocks panel lists model.blockedAccounts and holds the chosen account in
 * local state until the Confirm dialog accepts, which then calls unblock. The erasure panel keeps
 * password, typed phrase and checkbox in remembered state, enables its button only when
 * validErasure passes, and calls eraseAccount only from a second confirmation. Many controls are
 * disabled while model.busy is true.
 */
package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import org.json.JSONObject

/**
 * The user must type exactly this phrase; validErasure compares with ==, so case and spacing must
 * match, and the field label shows the same constant.
 */
internal const val ERASE_CONFIRMATION = "ELIMINAR MI CUENTA"

// Client-side precheck; the password length counts code points, not UTF-16 units.
internal fun validErasure(password: String, confirmation: String, understood: Boolean): Boolean {
    // A surrogate pair counts once: 11 plain characters plus one emoji are 13 UTF-16 units but 12
    // code points, so they pass.
    val codePoints = password.codePointCount(0, password.length)
    // All three conditions must hold; the range is inclusive, so 12 and 128 code points pass while
    // 11 and 129 fail.
    return understood && confirmation == ERASE_CONFIRMATION && codePoints in 12..128
}

@Composable
fun AccountControls(model: HermanoModel, panel: AccountPanel) {
    when (panel) {
        AccountPanel.DATA -> DataPanel(model)
        AccountPanel.BLOCKS -> BlocksPanel(model)
        AccountPanel.DELETE -> ErasurePanel(model)
        AccountPanel.FOLLOWUP -> FollowupPanel(model)
    }
}

@Composable
fun AccountBack(model: HermanoModel) {
    // Disabled whenever model.busy is true, so going back is blocked while the model reports work
    // in progress.
    TextButton(onClick = model::backFromAccountPanel, enabled = !model.busy, content = {
        Text("Volver a Cuenta")
    })
}

@Composable
private fun DataPanel(model: HermanoModel) {
    ListPage {
        item { AccountBack(model) }
        item { Text("Tus datos quedaron separados", style = MaterialTheme.typography.headlineMedium) }
        item { Text("Desde aquí puedes revisar lo asociado a tu cuenta.") }
        item { Text("Elige una opción para continuar.", style = MaterialTheme.typography.bodySmall) }
        // These options do no work themselves; each only switches the panel through
        // openAccountPanel.
        item {
            OutlinedButton(
                onClick = { model.openAccountPanel(AccountPanel.FOLLOWUP) },
            ) { Text("Cargar conversaciones de quien no tenía cuenta") }
        }
        item {
            OutlinedButton(
                onClick = { model.openAccountPanel(AccountPanel.BLOCKS) },
            ) { Text("Bloqueos") }
        }
        item {
            TextButton(
                onClick = { model.openAccountPanel(AccountPanel.DELETE) },
            ) { Text("Eliminar mi cuenta y todo lo asociado") }
        }
    }
}

// Each unblock asks for confirmation before it reaches the model.
@Composable
private fun BlocksPanel(model: HermanoModel) {
    // The account awaiting confirmation: non-null shows the Confirm dialog below, and null hides
    // it.
    var asking by remember { mutableStateOf<JSONObject?>(null) }
    val list = model.blockedAccounts
    ListPage {
        item { AccountBack(model) }
        item { Text("Bloqueos", style = MaterialTheme.typography.headlineMedium) }
        item { TextButton(onClick = model::refreshBlocks, enabled = !model.busy) { Text("Actualizar") } }
        // A null list shows neither rows nor this message; only a non-null empty list shows it.
        if (list != null && list.isEmpty()) item { Text("No has bloqueado a nadie") }
        // Rows are keyed by the "id" field so Compose keeps item identity across refreshes;
        // org.json getString throws if "id" or "alias" is missing.
        items(list ?: emptyList(), key = { it.getString("id") }) { account ->
            Text(account.getString("alias"))
            OutlinedButton(onClick = { asking = account }, enabled = !model.busy) {
                Text("Retirar bloqueo")
            }
        }
    }
    // The dialog sits outside ListPage; dismissing it only clears asking, so nothing reaches the
    // model.
    asking?.let { account ->
        Confirm(
            "Retirar bloqueo",
            "¿Quieres retirar el bloqueo de ${account.getString("alias")}?",
            "Sí, retirar bloqueo",
            { asking = null },
        ) {
            // Cleared first so the dialog closes on accept; the id comes from the captured
            // account, not from the state.
            asking = null
            model.unblock(account.getString("id"))
        }
    }
}

// Type-to-confirm erasure: only the explicit button opens the final confirmation.
@Composable
private fun ErasurePanel(model: HermanoModel) {
    // Remembered state is dropped when this panel leaves composition, so reopening it starts with
    // empty fields.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var understood by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // Recomputed on each recomposition from the current field values.
    val valid = validErasure(password, confirmation, understood)
    ListPage {
        item { AccountBack(model) }
        item { Text("Eliminar cuenta", style = MaterialTheme.typography.headlineMedium) }
        item {
            Text("La cuenta deja de iniciar sesión y se elimina en segundo plano.")
        }
        item { PasswordField(password, { password = it }, !model.busy) }
        item {
            OutlinedTextField(
                confirmation,
                { confirmation = it },
                Modifier.fillMaxWidth(),
                enabled = !model.busy,
                label = { Text("Escribe $ERASE_CONFIRMATION") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(understood, { understood = it }, enabled = !model.busy)
                Text("Entiendo el alcance y quiero eliminar mi cuenta.")
            }
        }
        item {
            Button(
                onClick = { confirming = true },
                enabled = valid && !model.busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
                content = { Text("Eliminar cuenta") },
            )
        }
    }
    if (confirming) {
        Confirm(
            "¿Eliminar definitivamente tu cuenta?",
            "Se cerrará tu sesión y perderás acceso a tus conversaciones y grupos.",
            "Sí, eliminar mi cuenta",
            { confirming = false },
        ) {
            confirming = false
            // All three inputs go to the model as they are; afterwards only the password is
            // cleared, while the phrase and checkbox keep their values.
            model.eraseAccount(password, confirmation, understood)
            password = ""
        }
    }
}
