package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Lists suggested people, filtered by the search query, and asks for confirmation before sending a request.
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun People(model: HermanoModel) {
    // The confirmation dialog stays shown while selected is non-null.
    var query by remember { mutableStateOf("") }; var selected by remember { mutableStateOf<JSONObject?>(null) }
    // A null listing yields an empty list, and the query filter runs again on every recomposition.
    val data = model.listing; val people = data?.let { rows(it, "suggestions") }.orEmpty().filter { matches(it, query) }
    ListPage {
        item { Text("Personas", style = MaterialTheme.typography.headlineSmall) }
        item { Refresh(model) }
        if (data != null) {
            item { Text(data.optString("reason")) }
            // When requests are not allowed, only the retry button shows; search and suggestions
            // stay hidden until a refresh allows them.
            if (!data.optBoolean("canRequest")) item { OutlinedButton(onClick = model::refresh, enabled = !model.busy) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(8.dp)); Text("Reintentar mi privacidad") } }
            else {
                item { Search(query) { query = it } }
                if (people.isEmpty()) item { Text("No hay personas que coincidan. Verifica tener internet y que el perfil de tu grupo esté completo.", color = Dim) }
                // Each suggestion must carry a unique "id": getString throws when it is missing,
                // and the list needs distinct keys.
                items(people, key = { it.getString("id") }) { item ->
                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(item.optString("alias"), style = MaterialTheme.typography.titleMedium)
                        // A missing "topics" array shows no chips; the chips only display labels
                        // and do nothing on click.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { item.optJSONArray("topics")?.let { arr -> (0 until arr.length()).forEach { AssistChip(onClick = {}, label = { Text(arr.getString(it)) }) } } }
                        Button(onClick = { selected = item }, Modifier.fillMaxWidth(), enabled = !model.busy, shape = RoundedCornerShape(12.dp)) { Text("Conectar") }
                    } }
                }
            }
        }
    }
    // Clearing selected before the request closes the dialog at once. Unlike the card title,
    // getString("alias") here throws if the alias is absent.
    selected?.let { person -> Confirm("Conectar con ${person.getString("alias")}", "Al aceptar ambas personas podrán ver su foto, apodo y temas autorizados. ¿Quieres enviar la solicitud?", "Enviar solicitud", { selected = null }) { selected = null; model.request(person) } }
}
