/*
 * Lists the four account panels: data, blocks, deletion and follow-up.
 */
package mx.com.zenranor.hermano

enum class AccountPanel { DATA, BLOCKS, DELETE, FOLLOWUP }
