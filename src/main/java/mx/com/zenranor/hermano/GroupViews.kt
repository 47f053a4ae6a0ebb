/*
 * Compose screens for browsing groups and for one group's detail page, both reading state from
 * HermanoModel and sending every action back through its methods. The catalog parses the "groups"
 * rows of model.listing into Group values, filters them by a local search query and opens a group
 * through openGroup. The detail screen needs both currentGroup and groupDetail, then shows rules,
 * a pending notice, the join form, chat and members, leave and a web link. Leaving and blocking
 * first set local state that shows a Confirm dialog; the model call happens only in that dialog's
 * action. Action buttons are disabled while model.busy is true.
 */
package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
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
import org.json.JSONObject

@Composable
fun GroupCatalog(model: HermanoModel) {
    var query by remember { mutableStateOf("") }
    val payload = model.listing
    // Keyed on payload, so rows are parsed again only when the listing object changes; a null
    // listing yields an empty list.
    val groups = remember(payload) { (payload?.rows("groups") ?: emptyList()).map { Group.parse(it) } }
    // Not remembered, so it is recomputed on each recomposition; a group is kept if matchesText
    // accepts either its name or its topic.
    val filtered = groups.filter {
        matchesText(it.name, query) || matchesText(it.topic, query)
    }
    ListPage {
        item {
            Heading("Grupos")
        }
        item {
            Refresh(model)
        }
        // Until a listing arrives, only the heading and the Refresh control are shown.
        if (payload != null) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Buscar por nombre o tema") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // With a blank query, an empty result means the listing itself had no groups;
            // otherwise the query excluded all of them.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        if (query.isBlank()) {
                            "Todavía no hay grupos disponibles."
                        } else {
                            "No hay grupos que coincidan."
                        }
                    )
                }
            }
            // Group ids are the lazy-list keys, so they must be unique within the listing, because
            // Compose rejects duplicate keys.
            items(filtered, key = { it.id }) { group ->
                Panel {
                    Text(group.name, style = MaterialTheme.typography.titleMedium)
                    Text(group.description)
                    Text("${group.topic} · ${group.members} miembros")
                    Text("Responsable: ${group.moderator}")
                    // The label prefers "Revisar condiciones" whenever canRequest is set, even if
                    // canLeave is also true.
                    if (group.canRequest || group.canLeave) {
                        Button(
                            onClick = { model.openGroup(group.id) },
                            enabled = !model.busy,
                        ) {
                            Text(if (group.canRequest) "Revisar condiciones" else "Abrir grupo")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun GroupDetails(model: HermanoModel) {
    val detail = model.groupDetail
    val group = model.currentGroup
    // Keyed on revision and membership, so a new rules revision or a membership change resets the
    // checkbox and acceptance must be given again.
    var accepted by remember(group?.revision, group?.membership) { mutableStateOf(false) }
    // Local dialog state: leaving opens the leave confirmation, and blocking holds the member row
    // awaiting a block confirmation.
    var leaving by remember { mutableStateOf(false) }
    var blocking by remember { mutableStateOf<JSONObject?>(null) }
    ListPage {
        item {
            TextButton(
                onClick = model::exitGroup,
                enabled = !model.busy,
            ) {
                Text("Volver a grupos")
            }
        }
        item {
            Refresh(model)
        }
        // Without both the group and its detail payload, only the back button and Refresh are
        // shown.
        if (group != null && detail != null) {
            item {
                Heading(group.name)
                Text(group.description)
                Text("${groupState(group.state)} · ${membershipState(group.membership)}")
                Text("Responsable del grupo · ${group.moderator}")
            }
            item {
                Panel {
                    Text("Reglas del grupo", style = MaterialTheme.typography.titleLarge)
                    Text(group.rules)
                    Text(
                        "Los miembros activos ven tu apodo y los mensajes que compartas. " +
                            "El historial disponible comienza con tu aprobación y se conserva hasta 90 días en el servidor."
                    )
                }
            }
            if (group.membership == "pending") {
                item {
                    StatusCard(
                        StatusKind.Limited,
                        "Solicitud pendiente",
                        "El equipo la revisa en orden de llegada. " +
                            "Mientras tanto, tus datos y tu participación se mantienen privados; " +
                            "recibirás actualizaciones en el portal.",
                    )
                }
            }
            if (group.canRequest) {
                item {
                    // Only the agreement version this screen knows can be accepted here.
                    if (model.groupAgreement == GROUP_AGREEMENT) {
                        Text("Para ingresar necesitas correo verificado, foto y perfil completo.")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = accepted,
                                onCheckedChange = { accepted = it },
                                enabled = !model.busy,
                            )
                            Text("Leí las reglas y acepto compartir mi participación con el grupo.")
                        }
                        // The checkbox is cleared right after the request is sent, so any further
                        // request needs a fresh acceptance.
                        Button(
                            onClick = {
                                model.joinGroup(group.id, group.revision, accepted)
                                accepted = false
                            },
                            enabled = accepted && !model.busy,
                        ) {
                            Text("Solicitar ingreso")
                        }
                    } else {
                        Text(
                            "Actualiza la app para consultar los acuerdos vigentes " +
                                "o abre el grupo en la web."
                        )
                    }
                }
            }
            if (group.canReadChat) {
                item {
                    Button(
                        onClick = model::openGroupChat,
                        enabled = !model.busy,
                    ) {
                        Text("Ver chat")
                    }
                }
                item {
                    Heading("Miembros")
                }
                // Each member row is keyed by its "id" string; getString throws if a row lacks
                // "id", "alias" or "role".
                val members = detail.rows("members")
                items(members, key = { it.getString("id") }) { member ->
                    val canBlock = detail.optString("ownId") !=
                        member.getString("id")
                    Panel {
                        Text(member.getString("alias"))
                        Text(member.getString("role"))
                        if (canBlock) {
                            OutlinedButton(
                                onClick = { blocking = member },
                                enabled = !model.busy,
                            ) {
                                Text("Bloquear")
                            }
                        }
                    }
                }
            }
            // The same control cancels a pending request or leaves an active membership; its label
            // and the dialog text both follow membership.
            if (group.canLeave) {
                item {
                    OutlinedButton(
                        onClick = { leaving = true },
                        enabled = !model.busy,
                    ) {
                        Text(
                            if (group.membership == "pending") {
                                "Cancelar mi solicitud"
                            } else {
                                "Salir del grupo"
                            }
                        )
                    }
                }
            }
            // canManage changes only the label; both variants open the same path.
            item {
                WebButton(
                    if (group.canManage) "Gestionar grupo en la web" else "Ver grupo en la web",
                    "/grupos/${group.id}",
                )
            }
        }
    }
    // Drawn outside ListPage as an overlay; the action clears leaving before calling leaveGroup so
    // the dialog closes at once.
    if (leaving && group != null) {
        val pending = group.membership == "pending"
        Confirm(
            title = if (pending) "Cancelar solicitud" else "Salir del grupo",
            detail = if (pending) {
                "El equipo dejará de revisar tu solicitud."
            } else {
                "Perderás acceso al historial y al envío de mensajes."
            },
            label = "Confirmar",
            dismiss = { leaving = false },
            action = {
                leaving = false
                model.leaveGroup()
            },
        )
    }
    // Copied into a local val because the delegated state property cannot be smart-cast to
    // non-null.
    val member = blocking
    if (member != null) {
        Confirm(
            title = "Bloquear a ${member.getString("alias")}",
            detail = "El servidor retirará los accesos que compartan según los permisos del programa.",
            label = "Confirmar bloqueo",
            dismiss = { blocking = null },
            action = {
                blocking = null
                model.blockGroupMember(member.getString("id"))
            },
        )
    }
}

/**
 * Has one value, so every StatusCard currently shares the same title color.
 */
enum class StatusKind { Limited }

@Composable
fun StatusCard(kind: StatusKind, title: String, text: String) {
    Panel {
        // The exhaustive when makes each new StatusKind value require its own color branch here.
        Text(title, style = MaterialTheme.typography.titleMedium, color = when (kind) { StatusKind.Limited -> BrandOrange })
        Text(text)
    }
}
