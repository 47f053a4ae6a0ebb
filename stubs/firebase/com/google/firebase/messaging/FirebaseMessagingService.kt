/*
 * Stand-in for the push messaging client's service (Firebase). The push service can't be reached
 * here, so a message or a new token is handed to the app's subclass by calling onMessageReceived or
 * onNewToken on it, as the real service does when one arrives.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
