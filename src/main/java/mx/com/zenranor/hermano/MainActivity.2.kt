package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Sign-in screen. Registration and recovery are reached through model.openAccess.
 */
@Composable
private fun Login(model: HermanoModel) {
  // remember keeps both fields across recompositions only. If the activity is recreated, typed
  // text is lost.
  val email = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  ListPage {
    item { Title() }
    item {
      Panel {
        OutlinedTextField(
          value = email.value,
          onValueChange = { email.value = it },
          enabled = !model.busy,
          label = { Text("Correo") },
          singleLine = true,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
          modifier = Modifier.fillMaxWidth(),
        )
        PasswordField(
          value = password.value,
          onValueChange = { password.value = it },
          enabled = !model.busy,
        )
        Spacer(Modifier.height(4.dp))
        // Email must contain more than whitespace, but the password only has to be non-empty, so a
        // password made entirely of spaces can still be submitted. Every control here is disabled
        // while the model is busy.
        Button(
          enabled = !model.busy &&
            email.value.isNotBlank() &&
            password.value.isNotEmpty(),
          onClick = {
            model.signIn(email.value, password.value)
            // The password is not kept once it has been submitted.
            password.value = ""
          },
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
          Text("Entrar")
        }
      }
    }
    item {
      // FlowRow wraps the second link onto a new line when the width cannot fit both.
      FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(
          enabled = !model.busy,
          onClick = { model.openAccess(AccessPage.REGISTER) },
        ) {
          Text("Registrar cuenta", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(
          enabled = !model.busy,
          onClick = { model.openAccess(AccessPage.RECOVER) },
        ) {
          Text("Recuperar contraseña", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    }
    item { Spacer(Modifier.height(8.dp)) }
    item { Spacer(Modifier.height(8.dp)) }
  }
}
