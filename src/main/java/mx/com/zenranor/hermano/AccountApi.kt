/*
 * Declares suspending account calls: login, logout, and generic path-based get, post, put and
 * delete, all returning JSON objects except logout.
 */
package mx.com.zenranor.hermano

import org.json.JSONObject

interface AccountApi {
    suspend fun login(email: String, password: String): JSONObject
    suspend fun logout()
    suspend fun get(path: String): JSONObject
    suspend fun post(path: String, body: JSONObject): JSONObject
    suspend fun put(path: String, body: JSONObject): JSONObject
    suspend fun delete(path: String): JSONObject
}
