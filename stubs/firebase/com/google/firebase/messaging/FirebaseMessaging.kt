/*
 * Stand-in for the push messaging client (Firebase): gives this device one token, made from random
 * bytes once per process, as the real client would fetch it from the push service.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private val deviceToken = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    val token: Task<String>
        get() = Task(deviceToken, null)

    companion object {
        private val default by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = default
    }
}
