/*
 * Names the four top-level screens, each with its tab label.
 */
package mx.com.zenranor.hermano

enum class Page(val label: String) { HOME("Mi espacio"), PEOPLE("Acompañantes"), INBOX("Chats"), GROUPS("Grupos") }
