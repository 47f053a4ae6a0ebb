/*
 * Stand-in for Google Play services' Task, as the push messaging client stand-in returns it: an
 * already finished task with its result or its failure.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    val result: T
        get() = value ?: throw IllegalStateException("The task failed.", exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = also { listener.onComplete(it) }
}
