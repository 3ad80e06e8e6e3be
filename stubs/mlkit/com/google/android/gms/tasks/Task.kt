// Stands in for Play services' Task: a finished result or failure, given to each listener added.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (failure == null) listener(result as T) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { failure?.let(listener) }
}
