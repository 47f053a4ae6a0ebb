/*
 * Hosts the app's single activity and its Compose screens, all driven by one HermanoModel. The
 * activity turns notification intents into a pending NotificationRoute, keeps that route across
 * recreation through the saved-state bundle, and lets a LaunchedEffect hand it to the model once a
 * user is signed in and the model is idle. While the activity is resumed, it asks the model to
 * poll for incoming messages every 30 seconds. The root composable Hermano reads the model's flags
 * in a fixed priority order to pick one screen. Each screen reads model fields and calls model
 * methods, and keeps dialog state locally, clearing that state before calling the model.
 */
package mx.com.zenranor.hermano

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The model comes from ViewModelProvider scoped to this activity, so it survives configuration
 * changes while the activity and its Compose state are recreated.
 */
class MainActivity : ComponentActivity() {
    /**
     * The event number makes two routes to the same connection unequal, so an effect keyed on the
     * route runs again. For example, two taps on one notification give (id, 1) and then (id, 2).
     */
    internal data class NotificationRoute(
        val connectionId: String?,
        val event: Long
    )

    /**
     * Snapshot state that onResume increases. It is passed to SyncMessageDevice and Hermano so
     * code keyed on it sees a new value each time the activity comes back to the foreground.
     */
    private var resumes by mutableIntStateOf(0)
    /**
     * The route waiting to be opened. routeNotification or a restored bundle sets it, and the
     * LaunchedEffect in setContent clears it once it has been handed to the model.
     */
    internal var notificationRoute by mutableStateOf<NotificationRoute?>(null)
    /**
     * A plain counter, not Compose state, that only increases. It numbers the routes created by
     * this activity instance.
     */
    private var notificationEvent = 0L

    /**
     * Builds a route from the notification's connection extra. The id first passes through
     * validConnectionId, so the route may carry a null id.
     */
    private fun routeNotification(intent: Intent) {
        // Any intent that is not a chats notification leaves the pending route as it is.
        if (intent.action != MessageNotifications.OPEN_CHATS) return
        val connectionId = MessageNotifications.validConnectionId(
            intent.getStringExtra(MessageNotifications.CONNECTION_ID)
        )
        // The counter is raised before the route is built, so every route made here has a number
        // greater than any earlier one.
        notificationEvent++
        notificationRoute = NotificationRoute(connectionId, notificationEvent)
        // Clearing the action and the extra makes a later routeNotification call on this same
        // Intent object return at once, so one tap is routed only once.
        intent.action = null
        intent.removeExtra(MessageNotifications.CONNECTION_ID)
    }

    /**
     * Intents delivered to a running instance go through the same routing as the launch intent.
     * setIntent is not called, so the activity's intent property still holds the earlier intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routeNotification(intent)
    }

    /**
     * Only a pending route is saved, and its event number is not. onCreate gives the restored
     * route a new number.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        notificationRoute?.let {
            // The boolean is stored apart from the id because the id may be null. The flag alone
            // records that a route was pending.
            outState.putBoolean("pendingMessageRoute", true)
            outState.putString("pendingConnectionId", it.connectionId)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Each resume raises resumes by one. The repeatOnLifecycle loop in onCreate restarts at the
     * same time.
     */
    override fun onResume() {
        super.onResume()
        resumes++
    }

    /**
     * The order matters. The restored route is set first, and the launch intent is routed
     * afterwards. If both exist, the intent's route replaces the restored one. For example, a
     * restored (A, 1) is replaced by (B, 2).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Pantalla protegida: sin capturas ni grabación de pantalla.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The model must exist before the session callback, the restored route and the poll loop
        // can use it.
        val model = ViewModelProvider(this)[HermanoModel::class.java]
        val appContext = applicationContext
        // The callback captures the application context rather than this activity. The model keeps
        // the lambda, so it does not refer to an activity instance that may be destroyed.
        model.onSessionCleared = {
            MessageNotifications.setActive(appContext, false)
        }
        // A plain null check cannot tell a pending route apart from no route, because the saved id
        // may be null. That is why the boolean flag is checked instead.
        if (savedInstanceState?.getBoolean("pendingMessageRoute") == true) {
            val connectionId = MessageNotifications.validConnectionId(
                savedInstanceState.getString("pendingConnectionId")
            )
            notificationEvent++
            notificationRoute = NotificationRoute(connectionId, notificationEvent)
        }
        // The launch intent is routed after the restored route, so a fresh notification tap takes
        // precedence.
        routeNotification(intent)
        // Con la app en primer plano, revisa los mensajes entrantes cada 30 s.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the activity leaves RESUMED and starts it
            // again on the next resume. A poll therefore runs at once on each resume, then every
            // 30 000 ms.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    model.pollIncoming()
                    // The delay comes after the poll, so the first poll is not held back by 30
                    // seconds.
                    delay(30 * 1000L)
                }
            }
        }
        // The color scheme follows the system dark setting on every recomposition.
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
            // Reading these three values here makes them the effect's keys. The effect restarts
            // whenever the route, the user or the busy flag changes.
            val pendingNotificationRoute = notificationRoute
            val user = model.user
            val busy = model.busy
            // The effect re-reads the live values, because they may have changed since it was
            // launched. If no user is signed in or the model is busy, the route stays pending
            // until a later change to one of the keys restarts the effect.
            LaunchedEffect(pendingNotificationRoute, user, busy) {
                val route = notificationRoute ?: return@LaunchedEffect
                if (model.user == null || model.busy) return@LaunchedEffect
                // The route is cleared before the model call, so one route leads to exactly one
                // openMessageNotification call.
                notificationRoute = null
                model.openMessageNotification(route.connectionId)
            }
            // Runs outside MaterialTheme and gets resumes, so it also sees every return to the
            // foreground.
            SyncMessageDevice(model = model, resumes = resumes)
            MaterialTheme(colorScheme = scheme) {
                Hermano(model = model, resumes = resumes)
            }
        }
    }
}

/**
 * The fields use remember, not rememberSaveable, so what was typed is lost when the activity is
 * recreated.
 */
@Composable
private fun Login(model: HermanoModel) {
  // Both fields are local state. Only signIn receives their values.
  val email = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  ListPage {
    item { Title() }
    item {
      Panel {
        OutlinedTextField(
          value = email.value,
          onValueChange = { email.value = it },
          enabled = !model.busy,
          label = { Text("Correo") },
          singleLine = true,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
          modifier = Modifier.fillMaxWidth(),
        )
        PasswordField(
          password = password.value,
          update = { password.value = it },
          enabled = !model.busy,
        )
        Spacer(Modifier.height(4.dp))
        // Sign-in needs a non-blank email but only a non-empty password. For example, a password
        // made of spaces still enables the button.
        Button(
          enabled = !model.busy &&
            email.value.isNotBlank() &&
            password.value.isNotEmpty(),
          onClick = {
            model.signIn(email.value, password.value)
            // The password is not kept once it has been submitted.
            password.value = ""
          },
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
          Text("Entrar")
        }
      }
    }
    item {
      FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(
          enabled = !model.busy,
          onClick = { model.openAccess(AccessPage.REGISTER) },
        ) {
          Text("Registrar cuenta", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(
          enabled = !model.busy,
          onClick = { model.openAccess(AccessPage.RECOVER) },
        ) {
          Text("Recuperar contraseña", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    }
    item { Spacer(Modifier.height(8.dp)) }
    item { Spacer(Modifier.height(8.dp)) }
  }
}

// Signed-in start page; `resumes` is handed to the notification controls so they re-check on resume.
@Composable
private fun Home(model: HermanoModel, resumes: Int) {
    // Throws if no user is signed in. Hermano calls Home only when model.user is non-null.
    val user = requireNotNull(model.user)
    // The remember keys decide when a new content lambda is built. A new user object or a new
    // resumes value rebuilds the list, including the notification controls item.
    ListPage(remember<LazyListScope.() -> Unit>(model, user, resumes) {
        {
            item {
                Heading("Mi espacio")
                // When a profile is loaded, its alias is used even if it is empty, because
                // optString returns an empty string for a missing key. The user's alias is used
                // only when the profile is null.
                Text("Aquí hay un lugar para ti, ${model.profile?.optString("alias") ?: user.optString("alias")}.")
            }
            item {
                Panel {
                    // A missing emailVerified field reads as false, so the resend button is shown.
                    if (user.optBoolean("emailVerified")) {
                        Text("Correo verificado")
                    } else {
                        Text("Verifica tu correo")
                        OutlinedButton(onClick = model::requestVerification, enabled = !model.busy) {
                            Text("Reenviar verificación")
                        }
                    }
                    // A null profile and a missing completed field both count as an incomplete
                    // profile.
                    Text(if (model.profile?.optBoolean("completed") == true) "Tu perfil está completo" else "Completa tu perfil")
                    OutlinedButton(onClick = model::openProfile, enabled = !model.busy) {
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
                OutlinedButton(onClick = model::openPreparation, enabled = !model.busy) { Text("Preparación") }
            }
            item {
                WebButton("Aviso de privacidad", "/privacidad")
            }
            // optInt returns 0 for a missing count, so a count that is absent or zero adds no item
            // to the list.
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
                TextButton(onClick = model::signOut, enabled = !model.busy) { Text("Cerrar sesión") }
            }
        }
    })
}

// Lists suggested people, filtered by the search query, and asks for confirmation before sending a request.
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun People(model: HermanoModel) {
    var query by remember { mutableStateOf("") }; var selected by remember { mutableStateOf<JSONObject?>(null) }
    // With no listing loaded, the list is empty. The alias search is applied on every
    // recomposition.
    val data = model.listing; val people = data?.let { it.rows("suggestions") }.orEmpty().filter { matches(it, query) }
    ListPage {
        item { Text("Personas", style = MaterialTheme.typography.headlineSmall) }
        item { Refresh(model) }
        // Until the listing arrives, only the heading and the refresh button are shown.
        if (data != null) {
            item { Text(data.optString("reason")) }
            // When canRequest is false, only the retry button is shown, and it calls refresh.
            // Search and suggestions are hidden.
            if (!data.optBoolean("canRequest")) item { OutlinedButton(onClick = model::refresh, enabled = !model.busy) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(8.dp)); Text("Reintentar mi privacidad") } }
            else {
                item { Search(query) { query = it } }
                // The same text is shown when there are no suggestions at all and when the search
                // matches none of them.
                if (people.isEmpty()) item { Text("No hay personas que coincidan. Verifica tener internet y que el perfil de tu grupo esté completo.", color = Dim) }
                // Each suggestion must carry an id. getString throws when the key is missing, and
                // lazy list keys must be unique.
                items(people, key = { it.getString("id") }) { item ->
                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(item.optString("alias"), style = MaterialTheme.typography.titleMedium)
                        // The topic chips only display topics. Their click handler does nothing.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { item.optJSONArray("topics")?.let { arr -> (0 until arr.length()).forEach { AssistChip(onClick = {}, label = { Text(arr.getString(it)) }) } } }
                        Button(onClick = { selected = item }, Modifier.fillMaxWidth(), enabled = !model.busy, shape = RoundedCornerShape(12.dp)) { Text("Conectar") }
                    } }
                }
            }
        }
    }
    // Tapping Connect only selects the person. The request is sent after confirmation, and the
    // selection is cleared first so the dialog closes.
    selected?.let { person -> Confirm("Conectar con ${person.getString("alias")}", "Al aceptar ambas personas podrán ver su foto, apodo y temas autorizados. ¿Quieres enviar la solicitud?", "Enviar solicitud", { selected = null }) { selected = null; model.request(person) } }
}

@Composable
private fun Inbox(model: HermanoModel) {
    val query = remember { mutableStateOf("") }
    // The filter, its menu state, the query and the pending decision all live here, and inboxItems
    // reads and writes them.
    val filter = remember { mutableStateOf(InboxFilter.ALL) }
    val filterOpen = remember { mutableStateOf(false) }
    // Request and action ("accept", "reject" or cancel) awaiting confirmation
    val selected = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val data = model.listing

    ListPage {
        inboxItems(data, model, query, filter, filterOpen, selected)
    }

    // Any action other than accept or reject, such as cancel, gets the cancellation wording.
    selected.value?.let { (it, action) ->
        val copy = when (action) {
            "accept" -> "Aceptar conexión" to "Al aceptar se habilita el chat y se comparte la información visible del perfil."
            "reject" -> "Rechazar solicitud" to "La solicitud se cerrará."
            else -> "Cancelar solicitud" to "La otra persona ya no podrá aceptar esta solicitud."
        }
        // Confirming goes through decideInboxRequest, which closes the dialog and then passes the
        // action to the model.
        Confirm(copy.first, copy.second, "Confirmar", { selected.value = null }, { decideInboxRequest(model, it, action, selected) })
    }
}

/**
 * Choosing a filter also closes the dropdown menu.
 */
private fun selectInboxFilter(option: InboxFilter, filter: MutableState<InboxFilter>, filterOpen: MutableState<Boolean>) {
    filter.value = option
    filterOpen.value = false
}
/**
 * The selection is cleared before the model call, so the dialog is already closed while the
 * decision is handled.
 */
private fun decideInboxRequest(model: HermanoModel, request: JSONObject, action: String, selected: MutableState<Pair<JSONObject, String>?>) {
    selected.value = null
    model.decide(request, action)
}
@Composable
private fun Chat(model: HermanoModel, peer: ChatTarget) {
    // A pending video-call invitation opens the invitation dialog by itself.
    val showVideo = remember { mutableStateOf(model.videoStatus != null) }
    // The effect is keyed on whether a video status exists, so it runs each time the status
    // changes between null and non-null. It only opens the dialog. Closing it is left to
    // VideoDialog's dismiss callback.
    LaunchedEffect(model.videoStatus != null) { if (model.videoStatus != null) showVideo.value = true }
    // The video dialog appears only in a one-to-one chat where sending is allowed, even when a
    // status is pending.
    if (showVideo.value && model.canSend && !peer.group) {
        VideoDialog(model, peer.id) { showVideo.value = false }
    }
    // true: block the account, false: end the connection, null: no confirmation shown.
    val closing = remember { mutableStateOf<Boolean?>(null) }
    // Holds the message chosen for a report, or null when no report dialog is shown.
    val reporting = remember { mutableStateOf<JSONObject?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = { model.exitChat() }, enabled = !model.busy) {
            Text(if (peer.group) "Volver al grupo" else "Volver a Chats")
        }
        Heading(peer.title)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!peer.group && model.canSend) {
                OutlinedButton(onClick = { showVideoAndRefresh(model, showVideo) }, enabled = !model.busy) { Text("Videollamada") }
            }
            Refresh(model)
        }
        HorizontalDivider()
        // reverseLayout puts the first item at the bottom. Items added after the messages, such as
        // the load-older button, appear above them at the top.
        LazyColumn(
            modifier = Modifier.weight(1f),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The list is laid out from the bottom, so the newest message sits at the bottom.
            val messages = model.messages.asReversed()
            // Message ids key the rows, so each message needs an id and ids must be unique within
            // the chat.
            items(messages, key = { it.getString("id") }) { message ->
                val outbound = message.getBoolean("outbound")
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = if (outbound) Alignment.End else Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // In a group, inbound messages show who wrote them.
                    val sender = if (peer.group && !outbound) "${message.getString("senderLabel")}\n" else ""
                    // The sender prefix is an empty string for one-to-one chats and for your own
                    // messages.
                    Text("${sender}${message.getString("text")}")
                    // Only messages from others can be reported.
                    if (!outbound) {
                        Button(
                            onClick = { reporting.value = message },
                            enabled = !model.busy
                        ) { Text("Reportar a Hermano") }
                    }
                }
            }
            // The load-older item comes after the messages, so it sits at the top, next to the
            // oldest message shown.
            if (model.hasOlder) {
                item {
                    TextButton(onClick = { model.older() }, enabled = !model.busy) {
                        Text("Cargar mensajes anteriores")
                    }
                }
            }
            // The empty text is hidden while busy, so it does not flash while messages are
            // loading.
            if (model.messages.isEmpty() && !model.busy) {
                item { Text("Sin mensajes") }
            }
        }
        if (model.canSend) {
            // The field is locked while a failed send waits for a retry or a discard, so the draft
            // being retried cannot change.
            OutlinedTextField(
                value = model.draft,
                onValueChange = { model.edit(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.busy && !model.retrying,
                label = { Text("Mensaje") },
                maxLines = 3
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The same button sends or retries. The model decides which through retrying, and
                // the button needs a non-blank draft either way.
                Button(
                    onClick = { model.send() },
                    enabled = !model.busy && model.draft.isNotBlank()
                ) {
                    Text(if (model.retrying) "Reintentar envío" else "Enviar mensaje")
                }
                if (model.retrying) {
                    TextButton(onClick = { model.discard() }, enabled = !model.busy) {
                        Text("Descartar")
                    }
                }
            }
        }
        // Blocking and ending a connection are offered only in one-to-one chats. For a group, this
        // row stays empty.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!peer.group) {
                OutlinedButton(
                    onClick = { closing.value = true },
                    enabled = !model.busy
                ) { Text("Bloquear cuenta") }
                OutlinedButton(
                    onClick = { closing.value = false },
                    enabled = !model.busy
                ) { Text("Terminar conexión") }
            }
        }
    }
    // true asks to block and false asks to end the connection. Both confirm through closeChat,
    // which clears the state before calling the model.
    closing.value?.let { block ->
        Confirm(
            if (block) "Bloquear cuenta" else "Terminar conexión",
            "Esto detiene el intercambio de nuevos mensajes.",
            "Confirmar",
            { closing.value = null },
            { closeChat(model, block, closing) }
        )
    }
    // The two-lambda ReportDialog passes the chosen reason key first and the typed explanation
    // second.
    reporting.value?.let { report ->
        ReportDialog(
            { reporting.value = null },
            { note, evidence ->
                reporting.value = null
                // The message being reported is captured before the state is cleared, so the model
                // still receives it.
                model.report(report, note, evidence)
            }
        )
    }
}

@Composable
private fun ReportDialog(dismiss: () -> Unit, send: (String, String) -> Unit) {
    // harassment is selected in advance, so a reason is always set.
    var reason by remember { mutableStateOf("harassment") }
    var detail by remember { mutableStateOf("") }
    // The keys are what gets sent, and the labels are what is shown. mapOf keeps insertion order,
    // so the radio buttons appear in this order.
    val reasons = mapOf(
        "harassment" to "Acoso",
        "privacy" to "Privacidad",
        "unsafe" to "Conducta preocupante",
        "other" to "Otro motivo"
    )

    // An edit that would pass 1000 characters is dropped whole, not cut short. For example, a
    // paste reaching 1005 characters is ignored. Sending needs at least 10 characters after
    // trimming: "   hola   " trims to 4, so the button stays disabled. The untrimmed text is what
    // gets sent.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Reportar") },
        text = {
            Column {
                Text("El equipo de moderación recibirá el mensaje reportado y tu explicación.")
                reasons.forEach { (key, label) ->
                    Row {
                        RadioButton(selected = reason == key, onClick = { reason = key })
                        TextButton(onClick = { reason = key }) { Text(label) }
                    }
                }
                // The explanation is capped at 1000 characters
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 1000) detail = it },
                    label = { Text("Explicación") },
                    maxLines = 3,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = detail.trim().length >= 10,
                onClick = { send(reason, detail) },
            ) { Text("Enviar") }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text("Cancelar") }
        },
    )
}

// What the report dialog knows of the chat: whether it is a group's.
data class Stats(val isGroup: Boolean)

/**
 * rememberSaveable keeps the reason and the detail when the activity is recreated. The hide switch
 * belongs to the caller through hideGroup and setHideGroup.
 */
@Composable
private fun ReportDialog(
    stats: Stats?,
    hideGroup: Boolean,
    dismiss: () -> Unit,
    send: (String, String) -> Unit,
    setHideGroup: (Boolean) -> Unit
) {
    /**
     * An empty reason means none has been chosen yet. The send button stays disabled until an
     * option is picked.
     */
    var reason by rememberSaveable { mutableStateOf("") }
    var detail by rememberSaveable { mutableStateOf("") }
    /**
     * The selected reason is stored and sent as one of these visible labels, not as a key.
     */
    val options = listOf("Me está molestando", "Es spam", "Contenido inapropiado", "Suplantación de identidad", "Otro motivo")
    /**
     * The text field and the switch do not affect whether sending is enabled.
     */
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = { send(reason, detail) }, enabled = reason.isNotBlank()) {
                Text("Enviar reporte")
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Text("Reportar chat")
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp)) {
                Text("Envia este chat para revisión.", style = MaterialTheme.typography.bodyLarge)
                Spacer(modifier = Modifier.height(6.dp))
                Text("Selecciona un motivo")
                options.forEach { option ->
                    ListItem(
                        headlineContent = { Text(option) },
                        leadingContent = { RadioButton(selected = reason == option, onClick = {
                            reason = option
                        }) },
                        modifier = Modifier.fillMaxWidth().clickable { reason = option }
                    )
                }
                // The label changes with the choice. For the last option, the detail is marked as
                // required.
                Text(if (reason == "Otro motivo") "Motivo *" else "Motivo adicional (opcional)")
                OutlinedTextField(value = detail, onValueChange = {
                    detail = it
                }, placeholder = { Text("Escribe el motivo") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                // A null stats value counts as a one-to-one chat. Both branches drive the same
                // hideGroup switch.
                if (stats?.isGroup == true) {
                    ListItem(
                        headlineContent = { Text("Eliminar chat y ocultar grupo") },
                        supportingContent = { Text("No volverás a ver este grupo.") },
                        trailingContent = { Switch(checked = hideGroup, onCheckedChange = setHideGroup) },
                        modifier = Modifier.fillMaxWidth().clickable { setHideGroup(!hideGroup) }
                    )
                } else {
                    ListItem(
                        headlineContent = { Text("Eliminar chat") },
                        supportingContent = { Text("Depende de los botones del contacto cuando apliquen.") },
                        trailingContent = { Switch(checked = hideGroup, onCheckedChange = setHideGroup) },
                        modifier = Modifier.fillMaxWidth().clickable { setHideGroup(!hideGroup) }
                    )
                }
            }
        }
    )
}

@Composable
fun Confirm(title: String, detail: String, label: String, dismiss: () -> Unit, action: () -> Unit) {
    // Tapping outside the dialog or pressing back calls dismiss. The confirm button calls action
    // only, so callers clear their own dialog state inside it.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = action) {
                Text(label)
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Text(title)
        },
        text = {
            Text(detail)
        }
    )
}

@Composable
fun ListPage(content: LazyListScope.() -> Unit) {
    // Every list page shares this 20 dp padding and 14 dp spacing.
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // The positional arguments are the vertical arrangement, the horizontal alignment and the
        // content.
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(6.dp), Alignment.Start, content)
    }
}

// Secondary text, and the brand's accent for warnings.
val Dim = Color(0xFF5E6B7C)
/**
 * Defined next to Dim as a shared color.
 */
val BrandOrange = Color(0xFFB4501A)

@Composable
private fun Title() {
    Text("Hermano", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
}

@Composable
fun Heading(title: String) {
    Text(title, style = MaterialTheme.typography.headlineMedium)
}

@Composable
fun Refresh(model: HermanoModel) {
    // Disabled while the model is busy, so refreshes do not overlap from this button.
    TextButton(onClick = model::refresh, enabled = !model.busy) { Text("+") }
}

@Composable
private fun Search(query: String, edit: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = edit,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar") },
        singleLine = true,
    )
}

@Composable
fun WebButton(label: String, path: String) {
    // The path is appended directly after the host, so it must start with a slash, as
    // "/privacidad" does.
    val browser = LocalUriHandler.current
    // Opens the given path on the web site.
    TextButton(onClick = {
        browser.openUri("https://hermano.example$path")
    }) {
        Text(label)
    }
}

/**
 * Only the alias is searched. Other fields of a row never match.
 */
private fun matches(row: JSONObject, query: String) =
    matchesText(row.optString("alias"), query)

/**
 * For example, value "José" and query " JOSE " both fold to "jose", so it matches. A blank query
 * folds to an empty needle, which every value contains, so a blank search shows every row.
 */
fun matchesText(value: String, query: String): Boolean {
    // Strips diacritics and lowercases so matching ignores accents and case.
    fun fold(text: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, which the \p{M}
        // pattern then removes. Lowercasing with Locale.ROOT keeps the result the same whatever
        // the device language.
        val stripped = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        return stripped.lowercase(Locale.ROOT)
    }

    // Only the query is trimmed. Spaces inside the value still count.
    val needle = fold(query.trim())
    return fold(value).contains(needle)
}

// Root screen composable: sets up the back handlers, the bottom navigation bar,
// and the page or access view chosen from the model.
@Composable
fun Hermano(model: HermanoModel, resumes: Int) {
    val activeConversation = model.conversation
    // When several back handlers are enabled, the one composed last takes the back press. The chat
    // and group handlers cannot both be enabled, because the group handler requires that no
    // conversation is open.
    BackHandler(enabled = model.accountPanel != null, onBack = model::backFromAccountPanel)
    BackHandler(enabled = model.preparing, onBack = model::closePreparation)
    BackHandler(enabled = model.editingProfile, onBack = model::exitProfile)
    BackHandler(enabled = activeConversation == null && model.groupId != null, onBack = model::exitGroup)
    BackHandler(enabled = activeConversation != null, onBack = model::exitChat)
    // When signed out, back on the register or recover page returns to login. On the login page
    // this handler is disabled, so back press falls through to the earlier handlers or to the
    // system.
    BackHandler(
        enabled = model.user == null && model.accessPage != AccessPage.LOGIN,
        onBack = { model.openAccess(AccessPage.LOGIN) }
    )
    Scaffold(
        bottomBar = {
            if (model.user != null && activeConversation == null && !model.editingProfile && model.accountPanel == null && !model.preparing) {
                // The bottom bar appears only on the four top-level pages: not in a chat, the
                // profile editor, an account panel or preparation.
                NavigationBar {
                    // The when has no else, so Page has exactly these four entries. Adding one
                    // requires an icon here.
                    Page.entries.forEach { page ->
                        NavigationBarItem(
                            selected = model.page == page,
                            onClick = { model.select(page) },
                            icon = {
                                Text(
                                    when (page) {
                                        Page.HOME -> "⌂"
                                        Page.PEOPLE -> "◎"
                                        Page.INBOX -> "▤"
                                        Page.GROUPS -> "◉"
                                    }
                                )
                            },
                            label = { Text(page.label) },
                            enabled = !model.busy
                        )
                    }
                }
            }
        }
    ) { insets ->
        Column(
            modifier = Modifier
                .padding(insets)
                .imePadding()
                .fillMaxSize()
        ) {
            // The progress bar and the messages below sit above whatever screen is chosen.
            if (model.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            model.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp)
                )
            }
            model.notice?.let {
                Text(it, modifier = Modifier.padding(16.dp))
            }
            // The call banner shows only on top-level pages outside a group, and only for the
            // first incoming call. Any further calls wait until that one is gone.
            if (
                activeConversation == null &&
                !model.editingProfile &&
                !model.preparing &&
                model.accountPanel == null &&
                model.groupId == null
            ) {
                // A missing connectionId reaches reviewIncoming as an empty string, because
                // optString returns that.
                model.incomingCalls.firstOrNull()?.let { call ->
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Text("Tienes una invitación a videollamada.")
                        OutlinedButton(
                            enabled = !model.busy,
                            onClick = { model.reviewIncoming(call.optString("connectionId")) }
                        ) { Text("Unirme") }
                    }
                }
            }
            // The screen is chosen in strict priority: the access pages when signed out, then an
            // open chat, an account panel, the profile editor, preparation, and finally the
            // selected page.
            if (model.user == null) {
                when (model.accessPage) {
                    AccessPage.LOGIN -> Login(model)
                    AccessPage.REGISTER -> Register(model)
                    AccessPage.RECOVER -> Recover(model)
                }
            } else if (activeConversation != null) {
                // Keying on the conversation id discards Chat's remembered dialog state when
                // another conversation opens.
                key(activeConversation.id) {
                    Chat(model, activeConversation)
                }
            } else if (model.accountPanel != null) {
                // The null check in the condition above ensures requireNotNull does not throw
                // here.
                AccountControls(model, requireNotNull(model.accountPanel))
            } else if (model.editingProfile) {
                ProfileEditor(model)
            } else if (model.preparing) {
                PreparationView(model)
            } else if (model.page == Page.HOME) {
                Home(model, resumes)
            } else if (model.page == Page.PEOPLE) {
                People(model)
            } else if (model.page == Page.GROUPS) {
                val groupId = model.groupId
                if (groupId == null) {
                    GroupCatalog(model)
                } else {
                    // Keying on the group id resets the detail screen's remembered state when
                    // another group is opened.
                    key(groupId) {
                        GroupDetails(model)
                    }
                }
            } else {
                // Only INBOX reaches this branch, because the other three pages are matched above.
                Inbox(model)
            }
        }
    }
}

// Adds the inbox content (header, refresh, search, filter menu, pending requests, connections and
// history) to the list. Only the header and refresh row are shown until data has loaded.
private fun LazyListScope.inboxItems(
    data: JSONObject?, model: HermanoModel, queryState: MutableState<String>,
    filterState: MutableState<InboxFilter>, filterOpenState: MutableState<Boolean>,
    selectedState: MutableState<Pair<JSONObject, String>?>
) {
    item { Text("Hermano", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black) }
    item { Refresh(model) }
    // Returning here keeps only the heading and refresh items until the listing loads.
    val loaded = data ?: return
    val requests = loaded.rows("requests")
    // Requests appear only under the all, incoming and outgoing filters. The active and history
    // filters hide every request.
    val visibleRequests = requests.filter { matches(it, queryState.value) && when (filterState.value) { InboxFilter.ALL -> true; InboxFilter.INCOMING -> it.optString("direction") == "incoming"; InboxFilter.OUTGOING -> it.optString("direction") == "outgoing"; else -> false } }
    // Connections appear under all, active (available) and history (not available). The incoming
    // and outgoing filters hide them.
    val connections = loaded.rows("connections").filter { matches(it, queryState.value) && when (filterState.value) { InboxFilter.ALL -> true; InboxFilter.ACTIVE -> it.optBoolean("available"); InboxFilter.HISTORY -> !it.optBoolean("available"); else -> false } }
    // History rows appear only under the all and history filters. For example, history shows
    // closed connections plus history rows, with no requests.
    val history = if (filterState.value == InboxFilter.ALL || filterState.value == InboxFilter.HISTORY) loaded.rows("history").filter { matches(it, queryState.value) } else emptyList()
    item { Search(queryState.value, { queryState.value = it }) }
    // Choosing an item sets the filter and closes the menu, the same steps as selectInboxFilter.
    item { Box { OutlinedButton(onClick = { filterOpenState.value = true }) { Text("Mostrar · ${filterState.value.label}") }; DropdownMenu(expanded = filterOpenState.value, onDismissRequest = { filterOpenState.value = false }) { InboxFilter.entries.forEach { option -> DropdownMenuItem(text = { Text(option.label) }, onClick = { filterState.value = option; filterOpenState.value = false }) } } } }
    // The pending count covers all incoming requests, regardless of search and filter.
    item { Text("Solicitudes recibidas pendientes: ${requests.count { it.optString("direction") == "incoming" }}") }
    // Requests use the raw id as key, while the other sections add a prefix. For example, request
    // "7" and connection "7" get the keys "7" and "connection-7", so keys stay unique across
    // sections.
    items(visibleRequests, key = { it.getString("id") }) { request -> InboxRequest(request, model, selectedState) }
    if (connections.isNotEmpty()) item { Text("Conversaciones activas", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp)) }
    // Each connection needs an id, or getString throws while the key is built.
    items(connections, key = { "connection-${it.getString("id")}" }) { connection -> InboxConnection(connection, model) }
    if (history.isNotEmpty()) item { Text("Historial de ayuda", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp)) }
    items(history, key = { "history-${it.getString("id")}" }) { item -> InboxHistory(item) }
    // Shown when all three sections are empty, even with an empty search, for example when the
    // chosen filter hides everything.
    if (visibleRequests.isEmpty() && connections.isEmpty() && history.isEmpty()) item { Text("No encontramos nombres con esa búsqueda.") }
}

// A pending request: a received one can be accepted or rejected, a sent one cancelled, each by
// selecting it for the confirmation that Inbox shows.
@Composable
private fun InboxRequest(request: JSONObject, model: HermanoModel, selectedState: MutableState<Pair<JSONObject, String>?>) {
    Panel {
        Text(request.optString("alias"), fontWeight = FontWeight.SemiBold)
        // Any direction other than incoming, including a missing one, is treated as a request you
        // sent.
        if (request.optString("direction") == "incoming") {
            Text("Quiere conectar contigo.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { selectedState.value = request to "accept" }, enabled = !model.busy) { Text("Aceptar") }
                OutlinedButton(onClick = { selectedState.value = request to "reject" }, enabled = !model.busy) { Text("Rechazar") }
            }
        } else {
            Text("Solicitud enviada. Espera su respuesta.")
            OutlinedButton(onClick = { selectedState.value = request to "cancel" }, enabled = !model.busy) { Text("Cancelar solicitud") }
        }
    }
}

@Composable
private fun InboxConnection(connection: JSONObject, model: HermanoModel) {
    Panel {
        Text(connection.optString("alias"), fontWeight = FontWeight.SemiBold)
        Text(if (connection.optBoolean("available")) "Conversación activa" else "Conversación cerrada")
        // The chat can be opened even when the conversation is closed.
        OutlinedButton(onClick = { model.openChat(connection) }, enabled = !model.busy) { Text("Abrir chat") }
    }
}

@Composable
private fun InboxHistory(item: JSONObject) {
    Panel {
        Text(item.optString("alias"), fontWeight = FontWeight.SemiBold)
        val direction = if (item.optString("direction") == "incoming") "Solicitud recibida" else "Solicitud enviada"
        // Any state other than rejected is shown as cancelled.
        Text("$direction · ${if (item.optString("state") == "rejected") "rechazada" else "cancelada"}")
    }
}

// Opens the video view and asks the model to refresh the video.
private fun showVideoAndRefresh(
    model: HermanoModel,
    showVideo: MutableState<Boolean>,
) {
    // The dialog is shown first, then the model is asked to refresh the video status.
    showVideo.value = true
    model.refreshVideo()
}

// The chat action buttons shown in the chat's flow row.
@Composable
private fun FlowRowScope.chatFlowRowButtons(
    peer: ChatTarget,
    model: HermanoModel,
    closing: MutableState<Boolean?>,
) {
    // The end-connection action (false) is offered only while the peer is available.
    if (peer.available) {
        TextButton(
            onClick = { closing.value = false },
            enabled = !model.busy,
        ) {
            Text(stringResource(R.string.next_partner)) }
    }
    // The block action (true) needs a known peer id.
    if (peer.peerId != null) {
        TextButton(
            onClick = { closing.value = true },
            enabled = !model.busy,
        ) {
            Text(stringResource(R.string.close_chat)) }
    }
}

// Closes the current chat, optionally blocking the companion.
private fun closeChat(model: HermanoModel, block: Boolean, closing: MutableState<Boolean?>) {
    // The state is cleared first, so the confirmation closes before endChat runs.
    closing.value = null
    model.endChat(block)
}

// Files a report for one chat message.
private fun reportChat(model: HermanoModel, message: JSONObject, reporting: MutableState<JSONObject?>, reason: String, details: String) {
    // The dialog closes before the model files the report. The captured message is still passed
    // on.
    reporting.value = null
    model.report(message, reason, details)
}
