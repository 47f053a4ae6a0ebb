/*
 * Stand-in for the push messaging client (Firebase), which needs Google's servers that these
 * machines can't reach: the app counts as configured, with one default app.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val default = FirebaseApp()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOf(default)
    }
}
