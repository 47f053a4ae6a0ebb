/*
 * Inbox filter choices, each carrying its Spanish display label.
 */
package mx.com.zenranor.hermano

internal enum class InboxFilter(val label: String) {ALL("Todo"), INCOMING("Recibidas"), OUTGOING("Enviadas"), ACTIVE("Activas"), HISTORY("Historial")}
