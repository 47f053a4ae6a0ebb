package mx.com.zenranor.hermano

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Built once per process on first use and shared by every activity instance.
 */
private val capabilitySet by lazy { capabilities().toSet() }

class MainActivity : ComponentActivity() {

    private val model = HermanoModel()

    private var clarifiedClass by mutableStateOf("")

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Runs on every create, before the limiter state is loaded or the saved session is
        // restored.
        ProtectedCache.clear(this)
        model.processLimiterLoad(ProcessRequestLimiter.load(this))
        // FLAG_SECURE keeps this window out of screenshots, the recents thumbnail and non-secure
        // displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // The back-invoked dispatcher exists only from API 33. onBackPressed below routes to the
        // same handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { handleBack() }
        }
        // Set before setContent so the first frame can already show the engine version.
        model.version = Hermano.version(capabilitySet)
        handleIntroConstraints(intent)
        setContent { App() }
        // Restores only after the content is set, so state it changes is picked up by the running
        // composition.
        model.restore()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // Replaces the stored intent so later reads of `intent` see this one, not the launch
        // intent.
        setIntent(intent)
        handleIntroConstraints(intent)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onRequestPermissionsResult(code: Int, values: Array<String>, outcomes: IntArray) {
        super.onRequestPermissionsResult(code, values, outcomes)
        if (code != NOTIFICATION_PERMISSION_REQUEST) return
        // Null means the result carries no notification entry, as with an interrupted request with
        // empty arrays. That case finishes as denied and returns.
        val posted = permission(values, outcomes, Manifest.permission.POST_NOTIFICATIONS)
        model.finishNotificationPermission(posted ?: return run { model.finishNotificationPermission(false) })
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    @Suppress("DEPRECATION")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() = handleBack()

    @Composable
    private fun App() {
        val colors = lightColorScheme(
            primary = Color(0xFF1A555A), secondary = Color(0xFF6D4C2F),
            surface = Color(0xFFFBF8F2), background = Color(0xFFF7F1E7),
            error = Color(0xFF9F2F2B)
        )
        MaterialTheme(colorScheme = colors) {
            // Safe-drawing insets keep content clear of system bars and cutouts. The 18dp margin
            // is added inside them.
            val steps = WindowInsets.safeDrawing.asPaddingValues()
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier.padding(steps).padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("Hermano Móvil", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
                    Notice(model.status)
                    ConfirmationGate(model)
                    if (model.version.isNotEmpty()) {
                        Text("Motor: ${model.version}", style = MaterialTheme.typography.labelSmall)
                    }
                    if (model.busy) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Procesando")
                        }
                    }
                    AdminAccessErrors(model.adminError)
                    ProtectedBackOperationWarning(model)
                    Notice(null, model.overlayWarning)
                    SessionLimits(model)
                    NotificationForegroundFlag(model)
                    when (model.page) {
                        Page.SESSION -> Home(model, notificationResumes++)
                        Page.INTRO -> Introduction(model)
                        Page.PREREGISTER -> EditForm("Registro previo", model)
                        Page.COMPLETE -> PasswordForm(
                            "Completar registro", model, "Confirmar enlace",
                            { model.activate(it, model.pastedLink().ifBlank { null }) }, login = false,
                            supportAll = true
                        )
                        Page.LOGIN -> PasswordForm("Ingresar", model, "Ingresar") { password, otp ->
                            if (!model.login(password ?: return@PasswordForm, otp.orEmpty())) model.clearRegistrationDraft()
                        }
                        // Shows only the shared header and status rows.
                        Page.SUPPORT -> {}
                        Page.PROFILE -> if (model.accountPanel == AccountPanel.POLICY) {
                            PrivacyNotice(model.profile)
                        } else {
                            Profile(model)
                        }
                        Page.PEOPLE -> if (model.accountPanel == AccountPanel.REQUEST) Request(model) else People(model)
                        Page.INBOX -> Inbox(model)
                        Page.GROUPS -> Groups(model)
                        // Without a loaded review, this falls back to the people list.
                        Page.REVIEW -> if (model.review != null) ReviewPage(model) else People(model)
                    }
                }
            }
        }
    }
}

// Signed-in start page; `resumes` is handed to the notification controls so they re-check on resume.
@Composable
private fun Home(model: HermanoModel, resumes: Int) {
    // Home is valid only with a signed-in user. A null user throws IllegalArgumentException.
    val user = requireNotNull(model.user)
    // The item builder is rebuilt only when the model, the user object or the resume count
    // changes.
    ListPage(remember<LazyListScope.() -> Unit>(model, user, resumes) {
        {
            item {
                Heading("Mi espacio")
                // optString gives "" for a missing key. So a loaded profile without an alias shows
                // "", and the user alias is used only when the profile itself is null.
                Text("Aquí hay un lugar para ti, ${model.profile?.optString("alias") ?: user.optString("alias")}.")
            }
            item {
                Panel {
                    if (user.optBoolean("emailVerified")) {
                        Text("Correo verificado")
                    } else {
                        Text("Verifica tu correo")
                        OutlinedButton(onClick = model::resendVerification, enabled = !model.busy) {
                            Text("Reenviar verificación")
                        }
                    }
                    // A null profile counts as incomplete.
                    Text(if (model.profile?.optBoolean("completed") == true) "Tu perfil está completo" else "Completa tu perfil")
                    OutlinedButton(onClick = model::editProfile, enabled = !model.busy) {
                        Text(if (model.profile?.optBoolean("completed") == true) "Editar mi perfil" else "Completar mi perfil")
                    }
                }
            }
            item {
                Button(onClick = { model.select(Page.PEOPLE) }, enabled = !model.busy) { Text("Personas") }
            }
            item {
                OutlinedButton(onClick = { model.select(Page.INBOX) }, enabled = !model.busy) { Text("Mensajes") }
            }
            item {
                OutlinedButton(onClick = { model.select(Page.GROUPS) }, enabled = !model.busy) { Text("Grupos") }
            }
            item {
                OutlinedButton(onClick = model::showPrivacyNotice, enabled = !model.busy) {
                    Text("Aviso de privacidad")
                }
            }
            model.accountNotices?.let { notices ->
                val pending = notices.optInt("pendingRequests")
                val unrecorded = notices.optInt("unrecordedConversations")
                if (pending > 0) {
                    item { Text("Solicitudes recibidas pendientes: $pending") }
                }
                if (unrecorded > 0) {
                    item {
                        OutlinedButton(
                            onClick = { model.openAccountPanel(AccountPanel.FOLLOWUP) },
                            enabled = !model.busy
                        ) {
                            Text("Conversaciones cerradas sin seguimiento: $unrecorded")
                        }
                    }
                }
            }
            item { Heading("Cuenta") }
            item {
                OutlinedButton(onClick = { model.openAccountPanel(AccountPanel.DATA) }, enabled = !model.busy) {
                    Text("Mis datos")
                }
            }
            item { MessageNotificationControls(model, resumes) }
            item { Refresh(model) }
            item {
                TextButton(onClick = model::logout, enabled = !model.busy) { Text("Cerrar sesión") }
            }
        }
    })
}
