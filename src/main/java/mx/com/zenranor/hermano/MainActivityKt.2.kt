package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Adds the inbox content (header, refresh, search, filter menu, pending requests, connections and
// history) to the list. Only the header and refresh row are shown until data has loaded.
private fun LazyListScope.inboxItems(
    data: JSONObject?, model: HermanoModel, queryState: MutableState<String>,
    filterState: MutableState<InboxFilter>, filterOpenState: MutableState<Boolean>,
    selectedState: MutableState<JSONObject?>
) {
    item { Text("Hermano", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black) }
    item { Refresh(model) }
    val loaded = data ?: return
    val requests = rows(loaded, "requests")
    // Any other filter hides every request. A missing "direction" reads as an empty string, so
    // such a request shows only under ALL.
    val visibleRequests = requests.filter { matches(it, queryState.value) && when (filterState.value) { InboxFilter.ALL -> true; InboxFilter.INCOMING -> it.optString("direction") == "incoming"; InboxFilter.OUTGOING -> it.optString("direction") == "outgoing"; else -> false } }
    // optBoolean reads a missing "available" as false, so that connection counts as HISTORY, not
    // ACTIVE. INCOMING and OUTGOING hide all connections.
    val connections = rows(loaded, "connections").filter { matches(it, queryState.value) && when (filterState.value) { InboxFilter.ALL -> true; InboxFilter.ACTIVE -> it.optBoolean("available"); InboxFilter.HISTORY -> !it.optBoolean("available"); else -> false } }
    val history = if (filterState.value == InboxFilter.ALL || filterState.value == InboxFilter.HISTORY) rows(loaded, "history").filter { matches(it, queryState.value) } else emptyList()
    item { Search(queryState.value, { queryState.value = it }) }
    // Choosing an option also closes the menu.
    item { Box { OutlinedButton(onClick = { filterOpenState.value = true }) { Text("Mostrar · ${filterState.value.label}") }; DropdownMenu(expanded = filterOpenState.value, onDismissRequest = { filterOpenState.value = false }) { InboxFilter.entries.forEach { option -> DropdownMenuItem(text = { Text(option.label) }, onClick = { filterState.value = option; filterOpenState.value = false }) } } } }
    // The pending count covers all incoming requests, regardless of search and filter.
    item { Text("Solicitudes recibidas pendientes: ${requests.count { it.optString("direction") == "incoming" }}") }
    // Connection and history keys carry prefixes so an id shared across sections stays a unique
    // list key. getString throws if "id" is missing.
    items(visibleRequests, key = { it.getString("id") }) { request -> InboxRequest(request, model, selectedState) }
    if (connections.isNotEmpty()) item { Text("Conversaciones activas", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp)) }
    items(connections, key = { "connection-${it.getString("id")}" }) { connection -> InboxConnection(connection, model) }
    if (history.isNotEmpty()) item { Text("Historial de ayuda", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp)) }
    items(history, key = { "history-${it.getString("id")}" }) { item -> InboxHistory(item) }
    // This also shows when the filter alone has emptied all three sections, with no search text.
    if (visibleRequests.isEmpty() && connections.isEmpty() && history.isEmpty()) item { Text("No encontramos nombres con esa búsqueda.") }
}
