/*
 * Compose screens for the steps of account access other than login: registration and password
 * recovery, both driven by a shared HermanoModel. Each screen keeps its form input in local
 * remembered state and reads flags such as busy, accountCreated, registrationMode and
 * recoveryRequested from the model. Buttons hand the input to model methods and are disabled while
 * the model is busy. Submission is enabled only when validRegistration or validEmail accepts the
 * input.
 */
package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Password input whose show/hide toggle is local state, while the caller owns the text through
 * password and update. The effect is keyed on password.isEmpty(), so it reruns only when the field
 * switches between empty and non-empty, not on every keystroke.
 */
@Composable
fun PasswordField(password: String, update: (String) -> Unit, enabled: Boolean) {
    var visible by remember { mutableStateOf(false) }
    // Hide the password again once the field has been cleared.
    LaunchedEffect(password.isEmpty()) {
        if (password.isEmpty()) visible = false
    }
    OutlinedTextField(
        value = password,
        onValueChange = update,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text("Contraseña") },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TextButton(onClick = { visible = !visible }, enabled = enabled) {
                Text(if (visible) "Ocultar" else "Mostrar")
            }
        },
    )
}

@Composable
fun Register(model: HermanoModel) {
    var alias by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var invitation by remember { mutableStateOf("") }
    var adult by remember { mutableStateOf(false) }
    // A null mode means availability is not known yet. "open" and "invite" show the form, and any
    // other value shows the unavailable message.
    val mode = model.registrationMode
    val available = mode == "open" || mode == "invite"
    // Clear the form once the account has been created.
    LaunchedEffect(model.accountCreated) {
        // The effect also runs on first composition and whenever accountCreated turns false, so
        // this check keeps the typed fields in those cases. The adult checkbox is not reset.
        if (model.accountCreated) {
            password = ""
            invitation = ""
            email = ""
            alias = ""
        }
    }

    ListPage {
        item { BackToLogin(model) }
        if (model.accountCreated) {
            item { Text("Cuenta creada. Ya puedes iniciar sesión.") }
            // Stops adding items, so after success the page shows only the back link and the
            // confirmation.
            return@ListPage
        }

        item { Text("Crear cuenta", style = MaterialTheme.typography.headlineSmall) }
        item { Text("Completa tus datos para registrarte.") }
        when (mode) {
            // While the availability check runs, a progress text is shown; otherwise the user can
            // retry through checkRegistration.
            null -> item {
                if (model.busy) Text("Comprobando disponibilidad…")
                else OutlinedButton(onClick = model::checkRegistration) { Text("Reintentar") }
            }
            "invite" -> item {
                Text("Necesitas una invitación vigente del equipo. Cada código se usa una vez.")
                // isError marks the field only when non-blank text makes invitationCode return
                // null. An empty field shows no error.
                OutlinedTextField(
                    value = invitation,
                    onValueChange = { invitation = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    singleLine = true,
                    label = { Text("Código de invitación") },
                    isError = invitation.isNotBlank() && invitationCode(invitation) == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
            }
            "open" -> item { Text("El registro está abierto.") }
            else -> item { Text("El registro no está disponible por ahora.") }
        }
        // The form is hidden while the mode is null or unrecognized, leaving only the status item
        // above.
        if (available) {
            item {
                OutlinedTextField(
                    value = alias,
                    onValueChange = { alias = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    singleLine = true,
                    label = { Text("Apodo") },
                )
                Text("Usa un apodo de 2 a 30 caracteres.", style = MaterialTheme.typography.bodySmall)
            }
            item {
                // Inputs receive !model.busy, so they lock while a request is in flight.
                EmailField(email, { email = it }, !model.busy)
            }
            item {
                PasswordField(password, { password = it }, !model.busy)
                Text("Entre 12 y 128 caracteres.", style = MaterialTheme.typography.bodySmall)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = adult, onCheckedChange = { adult = it }, enabled = !model.busy)
                    Text("Confirmo que tengo 18 años o más.")
                }
            }
            item {
                // The button stays disabled until validRegistration accepts the mode and every
                // input. The invitation text is passed to register unchanged, including in open
                // mode.
                Button(
                    onClick = { model.register(alias, email, password, invitation, adult) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy && validRegistration(mode, alias, email, password, invitation, adult),
                ) { Text("Crear cuenta") }
            }
        }
    }
}

/**
 * Once model.recoveryRequested is true, the form is replaced by a message worded the same whether
 * or not the address is registered. The typed email lives only in local state.
 */
@Composable
fun Recover(model: HermanoModel) {
    var email by remember { mutableStateOf("") }
    ListPage {
        item { BackToLogin(model) }
        item { Text("Recuperar contraseña", style = MaterialTheme.typography.headlineSmall) }
        if (model.recoveryRequested) {
            item { Text("Si el correo está registrado, recibirás un enlace de recuperación.") }
        } else {
            item { Text("Escribe el correo de tu cuenta.") }
            item { EmailField(email, { email = it }, !model.busy) }
            item {
                // Enabled only when the model is idle and validEmail accepts the address.
                Button(
                    onClick = { model.recoverPassword(email) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy && validEmail(email),
                ) { Text("Enviar enlace de recuperación") }
            }
        }
    }
}

/**
 * Disabled while busy, so the page cannot be left in the middle of a request.
 */
@Composable
private fun BackToLogin(model: HermanoModel) {
    TextButton(onClick = { model.openAccess(AccessPage.LOGIN) }, enabled = !model.busy) {
        Text("Volver a iniciar sesión")
    }
}

/**
 * Email input shared by both screens. The caller owns the value through update.
 */
@Composable
private fun EmailField(email: String, update: (String) -> Unit, enabled: Boolean) {
    OutlinedTextField(
        value = email,
        onValueChange = update,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text("Correo electrónico") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
}
