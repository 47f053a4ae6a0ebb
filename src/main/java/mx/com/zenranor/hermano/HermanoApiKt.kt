/*
 * Base address plus helpers: json builds an object from pairs; rows lists an array's objects, or
 * nothing.
 */
@file:JvmName("HermanoApiKt")

package mx.com.zenranor.hermano

import org.json.JSONObject

const val WEB = "https://app.example"
fun json(vararg fields: Pair<String, Any?>) = JSONObject().also { for ((k,v)in fields)it.put(k,v) }
fun JSONObject.rows(key:String)=optJSONArray(key)?.let{array->List(array.length()){array.getJSONObject(it)}}.orEmpty()
