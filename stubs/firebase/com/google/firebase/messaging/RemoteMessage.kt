/* Stand-in for the push messaging client's message (Firebase): the message's data payload. */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
