package mx.com.zenranor.hermano

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal data class NotificationRoute(
        val connectionId: String?,
        val event: Long
    )

    private var resumes by mutableIntStateOf(0)
    internal var notificationRoute by mutableStateOf<NotificationRoute?>(null)
    private var notificationEvent = 0L

    private fun routeNotification(intent: Intent) {
        if (intent.action != "mx.com.zenranor.hermano.ABRIR_CHATS") return
        val connectionId = MessageNotifications.validConnectionId(
            intent.getStringExtra("mx.com.zenranor.hermano.CONEXION")
        )
        // The counter makes each route unequal to the last, even for the same connection, so the
        // effect keyed on it runs again.
        notificationEvent++
        notificationRoute = NotificationRoute(connectionId, notificationEvent)
        // The action and extra are cleared so that the same intent, which onCreate reads again
        // after recreation, does not open the chat a second time.
        intent.action = null
        intent.removeExtra("mx.com.zenranor.hermano.CONEXION")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routeNotification(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A route not yet handled is kept across recreation. Its event number is not saved,
        // because the counter restarts.
        notificationRoute?.let {
            outState.putBoolean("pendingMessageRoute", true)
            outState.putString("pendingConnectionId", it.connectionId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        resumes++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Pantalla protegida: sin capturas ni grabación de pantalla.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val model = ViewModelProvider(this)[HermanoModel::class.java]
        val appContext = applicationContext
        // This captures the application context because the model outlives the activity.
        model.onSessionCleared = {
            MessageNotifications.setActive(appContext, false)
        }
        if (savedInstanceState?.getBoolean("pendingMessageRoute") == true) {
            val connectionId = MessageNotifications.validConnectionId(
                savedInstanceState.getString("pendingConnectionId")
            )
            notificationEvent++
            notificationRoute = NotificationRoute(connectionId, notificationEvent)
        }
        routeNotification(intent)
        // Con la app en primer plano, revisa los mensajes entrantes cada 30 s.
        lifecycleScope.launch {
            // Polling stops when the activity leaves the resumed state and starts again, with an
            // immediate poll, on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    model.pollIncoming()
                    delay(30 * 1000L)
                }
            }
        }
        setContent {
            val scheme = if (isSystemInDarkTheme()) {
                darkColorScheme(
                    primary = Color(0xFFAEC9EF),
                    background = Color(0xFF121B29),
                )
            } else {
                lightColorScheme(
                    primary = Color(0xFF24559A),
                    background = Color(0xFFFFF9F2),
                    onBackground = Color(0xFF27364B),
                )
            }
            val pendingNotificationRoute = notificationRoute
            val user = model.user
            val busy = model.busy
            LaunchedEffect(pendingNotificationRoute, user, busy) {
                // This reads the current route rather than the key. It waits until a user is
                // present and the model is not busy, and reruns when either changes.
                val route = notificationRoute ?: return@LaunchedEffect
                if (model.user == null || model.busy) return@LaunchedEffect
                // The route is cleared before opening, so it is handled once and is not saved on
                // recreation.
                notificationRoute = null
                model.openMessageNotification(route.connectionId)
            }
            SyncMessageDevice(model = model, resumeTick = resumes)
            MaterialTheme(colorScheme = scheme) {
                Hermano(model = model, resumeTick = resumes)
            }
        }
    }
}
