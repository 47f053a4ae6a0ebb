package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale

@Composable
fun Heading(title: String) {
    Text(title, style = MaterialTheme.typography.headlineMedium)
}

@Composable
fun Refresh(model: HermanoModel) {
    // Disabled while busy so refreshes cannot overlap.
    TextButton(onClick = model::refresh, enabled = !model.busy) { Text("+") }
}

@Composable
private fun Search(query: String, edit: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = edit,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar") },
        singleLine = true,
    )
}

@Composable
fun WebButton(label: String, path: String) {
    val browser = LocalUriHandler.current
    // Opens the given path on the web site; the button is shown disabled.
    TextButton(onClick = {
        browser.openUri("https://hermano.example$path")
    }, enabled = false) {
        Text(label)
    }
}

/**
 * Rows without "alias" compare as empty text.
 */
private fun matches(row: JSONObject, query: String) =
    matchesText(row.optString("alias"), query)

fun matchesText(value: String, query: String): Boolean {
    // Strips diacritics and lowercases so matching ignores accents and case.
    fun fold(text: String): String {
        // NFD splits accented letters into base letter plus combining marks, which the regex then
        // drops: "José" becomes "jose".
        val stripped = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        // Locale.ROOT keeps lowercasing the same whatever the device language is.
        return stripped.lowercase(Locale.ROOT)
    }

    // Blank or whitespace-only queries fold to an empty needle, which every value contains, so all
    // rows match.
    val needle = fold(query.trim())
    return fold(value).contains(needle)
}
