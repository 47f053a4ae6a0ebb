package mx.com.zenranor.hermano

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.json.JSONObject

// Opens the video view and asks the model to refresh the video.
private fun showVideoAndRefresh(
    model: HermanoModel,
    showVideo: MutableState<Boolean>,
) {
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
    if (peer.available) {
        // Next partner sets closing to false and close chat sets it to true; null means no close
        // is pending.
        TextButton(
            onClick = { closing.value = false },
            enabled = !model.busy,
        ) {
            Text(stringResource(R.string.next_partner)) }
    }
    if (peer.peerId != null) {
        // Closing needs a current peer id, and both buttons stay disabled while the model is busy.
        TextButton(
            onClick = { closing.value = true },
            enabled = !model.busy,
        ) {
            Text(stringResource(R.string.close_chat)) }
    }
}

// Closes the current chat, optionally blocking the companion.
private fun closeChat(model: HermanoModel, block: Boolean, closing: MutableState<Boolean?>) {
    // Clears the pending close before the model ends the chat.
    closing.value = null
    model.endChat(block)
}

// Files a report for one chat message.
private fun reportChat(model: HermanoModel, message: JSONObject, reporting: MutableState<JSONObject?>, reason: String, details: String) {
    // Clears the pending report before it is sent.
    reporting.value = null
    model.report(message, reason, details)
}
