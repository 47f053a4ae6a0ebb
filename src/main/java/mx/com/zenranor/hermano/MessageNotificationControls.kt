/*
 * Keeps this device's message-notification registration in step with the signed-in account, and
 * lets the user switch it on or off. SyncMessageDevice sends the current token and permission
 * state again whenever the account, the resume counter or the token revision changes.
 * MessageNotificationControls makes the same model.updateMessageDevice call from a button, asking
 * for the runtime permission or pointing to Android settings when needed. Both hold
 * model.messageDeviceLock around the upload and check again that model.user is the same account,
 * so a result that arrives after an account switch is dropped.
 */
package mx.com.zenranor.hermano

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

@Composable
fun SyncMessageDevice(model: HermanoModel, resumes: Int) {
    val context = LocalContext.current.applicationContext
    val account = model.user
    val tokenRevision by MessageNotifications.tokenUpdates.collectAsState()
    // A new account, a return to the foreground or a refreshed token each restart the sync, and
    // any run already in progress is cancelled.
    LaunchedEffect(account, resumes, tokenRevision) {
        if (account == null || !MessageNotifications.configured(context) ||
            !MessageNotifications.active(context)
        ) return@LaunchedEffect
        try {
            val token = MessageNotifications.token()
            model.messageDeviceLock.withLock {
                // Checked again under the lock because token() suspends, and the account or the
                // local flag may have changed while it ran.
                if (model.user !== account || !MessageNotifications.active(context)) return@withLock
                val allowed = MessageNotifications.allowed(context)
                // If the system no longer allows notifications, the local flag is cleared and the
                // server is told false.
                if (!allowed) MessageNotifications.setActive(context, false)
                model.updateMessageDevice(token, allowed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Failures are ignored; the effect runs again when one of its keys changes.
        }
    }
}

@Composable
fun MessageNotificationControls(model: HermanoModel, resumes: Int) {
    val activity = LocalContext.current
    val context = activity.applicationContext
    if (!MessageNotifications.configured(context)) return
    val scope = rememberCoroutineScope()
    val account = model.user
    var active by remember(account) { mutableStateOf(MessageNotifications.active(context)) }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val settingsHint = "Puedes permitir los avisos desde Ajustes de Android."

    fun update(enabled: Boolean) {
        // Taps are ignored while a request is running, and also when the account captured at
        // composition is no longer model.user.
        if (working || account == null || model.user !== account) return
        working = true; message = null
        scope.launch {
            try {
                // When disabling, the local flag is cleared before any network call, so it stays
                // off even if the server update below fails.
                if (!enabled) {
                    MessageNotifications.setActive(context, false)
                    active = false
                }
                if (enabled && !model.messageNotificationsAvailable()) {
                    message = "Los avisos de mensajes aún no están habilitados en el servicio."
                    return@launch
                }
                val token = MessageNotifications.token()
                model.messageDeviceLock.withLock {
                    if (model.user !== account) return@withLock
                    val saved = model.updateMessageDevice(token, enabled)
                    // Checked again because updateMessageDevice suspends, and the account may have
                    // changed while it ran.
                    if (model.user !== account) return@withLock
                    MessageNotifications.setActive(context, saved)
                    active = saved
                    // For example, enabled=true with saved=false means the server did not accept
                    // the change, so the second message is shown and the button keeps offering to
                    // activate.
                    message = when {
                        saved -> "Avisos de mensajes activados."
                        enabled -> "Los avisos aún no están disponibles."
                        else -> "Avisos de mensajes desactivados."
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // When disabling, the local flag was already cleared above, so the message reports
                // the result on this device.
                message = if (enabled) "No pudimos activar los avisos. Inténtalo de nuevo."
                else "Avisos desactivados en este dispositivo."
            } finally {
                working = false
            }
        }
    }
    LaunchedEffect(resumes) {
        // Runs on each resume because the user may have changed notification access in Android
        // settings while away.
        active = MessageNotifications.active(context) && MessageNotifications.allowed(context)
    }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && MessageNotifications.allowed(context)) update(true)
        else message = settingsHint
    }
    Panel {
        Text("Avisos de mensajes")
        Text("Recibe avisos de chats individuales con la app en segundo plano.")
        OutlinedButton(
            onClick = {
                when {
                    // An active toggle disables. Otherwise it enables if notifications are
                    // allowed, or requests the Android 13+ permission if that is missing. If
                    // neither applies, it shows the settings hint.
                    active -> update(false)
                    MessageNotifications.allowed(context) -> update(true)
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED ->
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)

                    else -> message = settingsHint
                }
            },
            enabled = !working && !model.busy,
        ) { Text(if (active) "Desactivar avisos" else "Activar avisos") }
        message?.let { Text(it) }
        // Shown only while notifications are not allowed, and opens this app's notification
        // settings page.
        if (!MessageNotifications.allowed(context)) OutlinedButton(
            onClick = {
                activity.startActivity(Intent(
                    "android.settings.APP_NOTIFICATION_SETTINGS"
                ).putExtra("android.provider.extra.APP_PACKAGE", activity.packageName))
            },
        ) { Text("Permitir desde Ajustes") }
    }
}
