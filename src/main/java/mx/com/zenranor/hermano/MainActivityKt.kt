package mx.com.zenranor.hermano

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Root screen composable: sets up the back handlers, the bottom navigation bar,
// and the page or access view chosen from the model.
@Composable
fun Hermano(model: HermanoModel, resumes: Int) {
    // Reading the conversation into a local allows the smart cast used by key and Chat below.
    val activeConversation = model.conversation
    // When several handlers are enabled, the one registered last takes back presses, so a later
    // line wins over an earlier one: chat beats group, and group beats the account panel.
    BackHandler(enabled = model.accountPanel != null, onBack = model::backFromAccountPanel)
    BackHandler(enabled = model.preparing, onBack = model::closePreparation)
    BackHandler(enabled = model.editingProfile, onBack = model::exitProfile)
    BackHandler(enabled = activeConversation == null && model.groupId != null, onBack = model::exitGroup)
    BackHandler(enabled = activeConversation != null, onBack = model::exitChat)
    BackHandler(
        enabled = model.user == null && model.accessPage != AccessPage.LOGIN,
        onBack = { model.openAccess(AccessPage.LOGIN) }
    )
    Scaffold(
        bottomBar = {
            if (model.user != null && activeConversation == null && !model.editingProfile && model.accountPanel == null && !model.preparing) {
                NavigationBar {
                    Page.entries.forEach { page ->
                        NavigationBarItem(
                            selected = model.page == page,
                            onClick = { model.select(page) },
                            icon = {
                                Text(
                                    when (page) {
                                        // The when is exhaustive, so a new Page entry must get an
                                        // icon here.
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
            if (
                activeConversation == null &&
                !model.editingProfile &&
                !model.preparing &&
                model.accountPanel == null &&
                model.groupId == null
            ) {
                // Only the first pending call is offered, and only when no overlay or group detail
                // is showing.
                model.incomingCalls.firstOrNull()?.let { call ->
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Text("Tienes una invitación a videollamada.")
                        OutlinedButton(
                            enabled = !model.busy,
                            onClick = { acceptCall(model, call) }
                        ) { Text("Unirme") }
                    }
                }
            }
            // Branch order sets precedence: access screens while signed out, then conversation,
            // account panel, profile editor, preparation, and only then the selected page.
            if (model.user == null) {
                when (model.accessPage) {
                    AccessPage.LOGIN -> Login(model)
                    AccessPage.REGISTER -> Register(model)
                    AccessPage.RECOVER -> Recover(model)
                }
            } else if (activeConversation != null) {
                // Keying on the conversation id discards Chat's remembered state when a different
                // conversation opens.
                key(activeConversation.id) {
                    Chat(model, activeConversation)
                }
            } else if (model.accountPanel != null) {
                // The property cannot be smart cast, so this restates the non-null check just
                // made.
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
                    // Keying on the group id discards GroupDetails' remembered state when another
                    // group is opened.
                    key(groupId) {
                        GroupDetails(model)
                    }
                }
            } else {
                // Reached only for Page.INBOX.
                Inbox(model)
            }
        }
    }
}
