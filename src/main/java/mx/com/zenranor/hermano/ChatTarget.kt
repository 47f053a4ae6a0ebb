/*
 * Names a direct or group conversation and builds its messages path.
 */
package mx.com.zenranor.hermano

data class ChatTarget(
    val id: String,
    val title: String,
    val group: Boolean = false,
    val peerId: String? = null,
    val available: Boolean = false
) {
    /**
     * Id 7 yields groups/7/messages when group is true, chat/7/messages otherwise.
     */
    val messagesPath get() = "${if(group) "groups" else "chat"}/$id/messages"
}
