/*
 * Handles push callbacks: a token refresh bumps a shared counter, and a data message of kind
 * new_message shows a notification.
 */
package mx.com.zenranor.hermano

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class HermanoMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Only the count changes; the token argument itself is not stored here.
        MessageNotifications.tokenUpdates.value += 1
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] == "new_message") {
            MessageNotifications.show(
                applicationContext,
                MessageNotifications.validConnectionId(message.data["connectionId"]),
            )
        }
    }
}
