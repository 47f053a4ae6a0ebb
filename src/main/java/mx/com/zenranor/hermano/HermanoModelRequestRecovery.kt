/*
 * Requests password recovery for a valid, normalized email and marks it requested; invalid emails
 * do nothing.
 */
package mx.com.zenranor.hermano

internal suspend fun HermanoModel.requestRecovery(email: String) {
    if (!validEmail(email)) return
    val body = json("email" to normalizedEmail(email))
    api.post("auth/password/request", body)
    recoveryRequested = true
}
