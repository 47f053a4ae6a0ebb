/*
 * Posts one generic new-message notification that opens MainActivity at the chats. It only posts
 * when the user's opt-in, stored in SharedPreferences, is on and the system allows notifications.
 * It also validates connection ids and fetches the Firebase Messaging token as a suspend call.
 * tokenUpdates is a public counter flow that starts at 0; nothing here changes it.
 */
package mx.com.zenranor.hermano

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.graphics.drawable.toBitmap
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

object MessageNotifications {
    private const val CHANNEL = "chat_messages"
    /**
     * A fixed id means each new post replaces the previous notification rather than stacking, and
     * setActive(false) can cancel it by this id.
     */
    private const val NOTIFICATION = 1
    const val OPEN_CHATS = "mx.com.zenranor.hermano.ABRIR_CHATS"
    const val CONNECTION_ID = "mx.com.zenranor.hermano.CONEXION"
    /**
     * Matches the 8-4-4-4-12 hex UUID layout; matches() needs the whole string to fit, so any
     * surrounding text fails.
     */
    private val connectionPattern = Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

    val tokenUpdates = MutableStateFlow(0)

    /**
     * Null or non-matching input gives null, e.g. "abc" gives null, so callers get either a
     * well-formed id or nothing.
     */
    fun validConnectionId(value: String?): String? =
        value?.takeIf { connectionPattern.matches(it) }

    fun configured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    private fun preferences(context: Context) =
        context.getSharedPreferences("avisos_mensajes", Context.MODE_PRIVATE)

    /**
     * The opt-in defaults to false, so nothing is shown until setActive(true) has run.
     */
    fun active(context: Context): Boolean =
        preferences(context).getBoolean("activos", false)

    fun setActive(context: Context, active: Boolean) {
        preferences(context).edit().putBoolean("activos", active).apply()
        // Turning the opt-in off also removes any notification already posted.
        if (!active) {
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
        }
    }

    /**
     * On Android 13+ the runtime permission is needed, then app-level enablement, then a channel
     * that is not blocked. A channel that does not exist yet counts as allowed because show
     * creates it before posting.
     */
    fun allowed(context: Context): Boolean {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(CHANNEL)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Bridges the Firebase Task to a coroutine: it resumes with the token on success, otherwise
     * with the task's exception, or an IllegalStateException if the task has none.
     */
    suspend fun token(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) continuation.resume(task.result)
            else continuation.resumeWithException(
                task.exception ?: IllegalStateException("Firebase no devolvió un token.")
            )
        }
    }

    fun show(context: Context, connectionId: String?) {
        // Returns silently when disabled or not permitted, so callers need no checks of their own.
        if (!active(context) || !allowed(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not reset the importance the user chose, so
        // this can run on every call.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Mensajes de Hermano", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val intent = Intent(context, MainActivity::class.java).apply {
            action = OPEN_CHATS
            connectionId?.let {
                // The data URI makes intents for different connections distinct when
                // PendingIntents are matched, while the extra carries the id to the activity.
                data = Uri.fromParts("hermano-chat", it, null)
                putExtra(CONNECTION_ID, it)
            }
            // An existing MainActivity is reused, with the activities above it cleared, instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Converts 48 dp to pixels, e.g. density 2.0 gives 96 px.
        val logoSize = (48 * context.resources.displayMetrics.density).toInt()
        // If the drawable is missing, logo is null and no large icon is set.
        val logo = context.getDrawable(R.drawable.hermano_icon)?.toBitmap(logoSize, logoSize)
        manager.notify(
            NOTIFICATION,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_message_notification)
                .setLargeIcon(logo)
                .setContentTitle("Nuevo mensaje")
                .setContentText("Abre Hermano para revisar tus chats.")
                .setContentIntent(pending)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
        )
    }
}
