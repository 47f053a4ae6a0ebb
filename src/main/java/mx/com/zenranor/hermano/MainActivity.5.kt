package mx.com.zenranor.hermano

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
private fun Inbox(model: HermanoModel) {
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf(InboxFilter.ALL) }
    val filterOpen = remember { mutableStateOf(false) }
    // Request and action ("accept", "reject" or cancel) awaiting confirmation
    val selected = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val data = model.listing

    ListPage { s ->
        buildInboxList(data, model, query, filter, filterOpen, selected, s)
    }

    // The dialog shows only while a request is selected; any action other than "accept" or
    // "reject" gets the cancel wording.
    selected.value?.let { (it, action) ->
        val copy = when (action) {
            "accept" -> "Aceptar conexión" to "Al aceptar se habilita el chat y se comparte la información visible del perfil."
            "reject" -> "Rechazar solicitud" to "La solicitud se cerrará."
            else -> "Cancelar solicitud" to "La otra persona ya no podrá aceptar esta solicitud."
        }
        // Dismissing clears the selection, which removes this dialog on recomposition; the confirm
        // handler also receives the selection state.
        Confirm(copy.first, copy.second, "Confirmar", { selected.value = null }, { onConfirmAction(model, it, action, selected) })
    }
}
