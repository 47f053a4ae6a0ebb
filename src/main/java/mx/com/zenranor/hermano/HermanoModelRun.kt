package mx.com.zenranor.hermano

import java.util.concurrent.CancellationException

internal suspend fun HermanoModel.run(action: suspend () -> Unit) {
    try {
        action()
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the catch-all below does not report it as a connection
        // error.
        throw failure
    } catch (failure: ApiError) {
        if (failure.status == 401) clear()
        // On 403/404 the object currently shown is dropped so the screen
        // falls back to the level above it.
        if (failure.status == 403 || failure.status == 404) {
            // The most specific open view is checked first, so only one level is dropped.
            when {
                accountPanel == AccountPanel.BLOCKS -> blockedAccounts = null
                editingProfile -> {
                    profileDraft = null
                    photoStatus = null
                }
                conversation?.group == true -> {
                    clearChat()
                    groupDetail = null
                }
                conversation != null -> clearChat()
                groupId != null -> groupDetail = null
                else -> listing = null
            }
        }
        error = failure.message
    } catch (failure: Exception) {
        error = "No pudimos comunicarnos con Hermano. Intenta de nuevo."
    } finally {
        // busy is reset on every outcome, including cancellation.
        busy = false
    }
}
