/*
 * Shows the preparation questionnaire screen built from the server JSON in model.preparation. It
 * first shows the application's review state and any decision message. Editing is offered only
 * when the questionnaire version matches, the state is draft or rejected and the user's email is
 * verified. The statement, limits and the two consents are held in local state and checked by
 * validPreparation. The send button only opens a confirmation dialog, and confirming it passes all
 * four values to model.submitPreparation.
 */
package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Compared with the server's "version" field: a mismatch blocks submission and shows a warning.
 */
const val PREPARATION_VERSION = "2026-10-21.preparacion.v1"

/**
 * A missing application object counts as draft, but an application without a "state" key gives
 * org.json's empty string, which is not in the allowed set, so submission is refused.
 */
fun maySubmitPreparation(data: JSONObject): Boolean {
    val state = data.optJSONObject("application")?.optString("state") ?: "draft"
    return data.optString("version") == PREPARATION_VERSION && state in setOf("draft", "rejected")
}

/**
 * Lengths are counted in code points after trimming, so an emoji counts once and surrounding
 * spaces don't count; a statement of 19 code points padded to 30 with spaces still fails, and both
 * consents must be true.
 */
fun validPreparation(statement: String, limits: String, accepted: Boolean, shared: Boolean): Boolean {
    val trimmedStatement = statement.trim()
    val trimmedLimits = limits.trim()
    return accepted && shared && trimmedStatement.codePointCount(0, trimmedStatement.length) in 20..1200 &&
        trimmedLimits.codePointCount(0, trimmedLimits.length) in 10..500
}

@Composable
fun PreparationView(model: HermanoModel) {
    val data = model.preparation
    val application = data?.optJSONObject("application")
    val state = application?.optString("state") ?: "draft"
    // emailVerified must be exactly true: a missing user or missing flag blocks editing.
    val canEdit = data != null && maySubmitPreparation(data) && model.user?.optBoolean("emailVerified") == true
    // Keying remember on data means each newly loaded preparation object reloads both texts from
    // the server and resets the consents and the dialog flag.
    var statement by remember(data) { mutableStateOf(application?.optString("statement") ?: "") }
    var limits by remember(data) { mutableStateOf(application?.optString("limits") ?: "") }
    var confirmed by remember(data) { mutableStateOf(false) }
    var authorized by remember(data) { mutableStateOf(false) }
    var confirmingSend by remember(data) { mutableStateOf(false) }

    ListPage {
        item { TextButton(onClick = model::closePreparation, enabled = !model.busy) { Text("‹  Inicio") } }
        item { Text("Preparación", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
        item { Text("El equipo revisará tu solicitud y aquí verás su decisión.") }

        // Without data only a retry button is shown, hidden while busy, and return@ListPage stops
        // adding further items.
        if (data == null) {
            if (!model.busy) {
                item { OutlinedButton(onClick = model::openPreparation) { Text("Reintentar") } }
            }
            return@ListPage
        }

        item {
            Panel {
                // Any unknown or missing state is labelled as not yet sent.
                val stateLabel = when (state) {
                    "approved" -> "Aprobada"
                    "rejected" -> "Rechazada"
                    "pending" -> "Pendiente de revisión"
                    "suspended" -> "Suspendida"
                    else -> "Sin enviar"
                }
                Text("Estado · $stateLabel", style = MaterialTheme.typography.titleLarge)
                if (state == "pending") Text("El equipo revisará tu solicitud y aquí verás su decisión.")
                // The decision message is shown only when it is present and not blank.
                application?.optString("decisionMessage")?.takeIf { it.isNotBlank() }?.let { Text(it) }
                TextButton(onClick = model::openPreparation, enabled = !model.busy) { Text("Actualizar estado") }
            }
        }
        if (data.optString("version") != PREPARATION_VERSION) {
            item { Text("La versión del cuestionario cambió. Debes revisar y enviar las respuestas actuales.", color = BrandOrange) }
        }

        if (!canEdit) {
            // This warning appears only when the missing verification is what blocks an otherwise
            // submittable state; a version mismatch is already reported above.
            if (model.user?.optBoolean("emailVerified") != true && state in setOf("draft", "rejected")) {
                item { Text("Verifica tu correo antes de enviar la preparación.", color = BrandOrange) }
            }
            return@ListPage
        }

        item {
            Text("Para solicitar revisión necesitas foto, perfil completo como acompañante y al menos una franja de disponibilidad.")
            OutlinedButton(onClick = model::openProfile, enabled = !model.busy) { Text("Revisar ficha") }
        }
        item {
            // An edit that would exceed 1200 code points is dropped whole, so an over-long paste
            // leaves the old text rather than truncating; the 20 minimum is checked only when
            // enabling the send button.
            OutlinedTextField(
                statement,
                { if (it.codePointCount(0, it.length) <= 1200) statement = it },
                Modifier.fillMaxWidth(),
                label = { Text("Qué te mueve a acompañar") },
                supportingText = { Text("Entre 20 y 1200 caracteres") },
                enabled = !model.busy,
                minLines = 3,
            )
        }
        item {
            // Same rule with a 500 code point cap; the 10 minimum is left to validPreparation.
            OutlinedTextField(
                limits,
                { if (it.codePointCount(0, it.length) <= 500) limits = it },
                Modifier.fillMaxWidth(),
                label = { Text("Límites o forma de contención") },
                supportingText = { Text("Entre 10 y 500 caracteres") },
                enabled = !model.busy,
                minLines = 2,
            )
        }
        item {
            Text("Estas respuestas se comparten con el equipo autorizado para revisión humana. Evita datos de otras personas.")
            PreparationConsent("Leí la preparación y respetaré sus límites.", confirmed, !model.busy) { confirmed = it }
            PreparationConsent("Autorizo enviar estas respuestas al equipo.", authorized, !model.busy) { authorized = it }
            WebButton("Aviso de privacidad", "/privacidad")
            // This only opens the confirmation; nothing is sent until the dialog's action runs.
            Button(onClick = { confirmingSend = true }, enabled = !model.busy && validPreparation(statement, limits, confirmed, authorized)) {
                Text("Enviar a revisión")
            }
        }
    }

    // The dialog sits outside ListPage, and confirmingSend can only become true through the send
    // button, which exists only when editing is allowed. The flag is cleared before submitting so
    // the dialog closes even while the request runs.
    if (confirmingSend) {
        Confirm(
            title = "Enviar solicitud",
            detail = "El equipo recibirá tus respuestas y revisará tu participación.",
            label = "Enviar a revisión",
            dismiss = { confirmingSend = false },
            action = {
                confirmingSend = false
                model.submitPreparation(statement, limits, confirmed, authorized)
            },
        )
    }
}

/**
 * The row is at least 48 dp tall, and the same enabled flag goes to the row and the checkbox so
 * both look and act disabled together.
 */
@Composable
private fun PreparationConsent(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles the checkbox, so the checkbox itself has no handler.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.padding(end = 12.dp), enabled = enabled)
        Text(text)
    }
}
