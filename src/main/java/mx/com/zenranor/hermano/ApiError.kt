/*
 * An IOException that carries a numeric status alongside its message.
 */
package mx.com.zenranor.hermano

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
