/*
 * Validates sign-up form input, with validRegistration combining every check into one result.
 * Email checks go through normalizedEmail, so trimming and lowercasing happen before the length
 * and pattern tests.
 */
package mx.com.zenranor.hermano

import java.net.URI

private val codePattern = Regex("[A-Za-z0-9_-]{43}")

/**
 * Loose check: no whitespace, exactly one @, and a dot somewhere after it.
 */
private val emailPattern = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

fun normalizedEmail(value: String): String =
    value.trim().lowercase()

fun validEmail(value: String): Boolean {
    val email = normalizedEmail(value)
    return email.length <= 254 && emailPattern.matches(email)
}

/** Returns the invitation code from either a bare code or a registration link, or null. */
fun invitationCode(input: String): String? {
    val value = input.trim()
    if (codePattern.matches(value)) return value

    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    return uri.takeIf {
        uri.scheme == "https" &&
            uri.rawAuthority == "invite.example" &&
            uri.rawPath == "/registro" &&
            uri.rawQuery == null
    }?.let(URI::getRawFragment)
        ?.takeIf { it.startsWith("invitacion=") }
        ?.removePrefix("invitacion=")
        ?.takeIf(codePattern::matches)
}

fun validRegistration(
    mode: String,
    alias: String,
    email: String,
    password: String,
    invitation: String,
    adult: Boolean
): Boolean {
    val trimmedAlias = alias.trim()
    // Any mode other than open or invite fails; alias and password lengths count code points, so a
    // surrogate-pair character counts once, and only the alias is trimmed.
    return (
        mode == "open" ||
            mode == "invite" && invitationCode(invitation) != null
        ) &&
        trimmedAlias.codePointCount(0, trimmedAlias.length) in 2..30 &&
        validEmail(email) &&
        password.codePointCount(0, password.length) in 12..128 &&
        adult
}
