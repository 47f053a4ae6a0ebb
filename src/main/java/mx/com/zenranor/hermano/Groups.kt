/*
 * Maps topic, group-state and membership codes to Spanish display labels; each falls back to a
 * generic label for unknown codes.
 */
package mx.com.zenranor.hermano

const val GROUP_AGREEMENT = "2026-10-22.grupos.v1"

/**
 * Group.parse stores this label, not the raw code, in Group.topic.
 */
internal fun groupTopic(topic: String) = when (topic) {
    "separation" -> "Pérdida de pareja"
    "grief" -> "Pérdida de un ser querido"
    "depression" -> "Depresión"
    "addictions" -> "Adicciones"
    else -> "Acompañamiento"
}

fun groupState(state: String) = when (state) {
    "open" -> "Abierto"
    "paused" -> "Pausado"
    "closed" -> "Cerrado"
    else -> "No disponible"
}

/**
 * A null state, meaning no membership, reaches the final branch.
 */
fun membershipState(state: String?) = when (state) {
    "active" -> "Miembro activo"
    "pending" -> "Solicitud pendiente"
    "left" -> "Fuera del grupo"
    "rejected" -> "Solicitud rechazada"
    "expelled" -> "Acceso retirado"
    else -> "Sin membresía"
}
