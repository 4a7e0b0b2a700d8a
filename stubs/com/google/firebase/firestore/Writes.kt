// Stand-in for the Firebase Firestore SDK: batched writes, transactions, FieldValue.increment, listener handles and the
// error type, all applied to the in-memory database in FirebaseFirestore.kt.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface ListenerRegistration {
    fun remove()
}

class FieldValue private constructor(private val by: Long) {
    // A missing or non-numeric field counts as 0.
    internal fun applyTo(old: Any?): Any = when (old) {
        is Long -> old + by
        is Double -> old + by
        else -> by
    }

    companion object {
        @JvmStatic fun increment(l: Long) = FieldValue(l)
    }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val ops = mutableListOf<Op>()

    fun set(documentRef: DocumentReference, data: Any) = apply { ops += Op.set(documentRef.path, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?) = apply { ops += Op.update(documentRef.path, mapOf(field to value)) }

    fun commit(): Task<Void> = db.write<Void>(ops.toList(), null)
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val ops = mutableListOf<Op>()

    /**
     * Reads after writes are allowed here, while Firestore fails such a transaction.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = db.read(documentRef.path)

    fun set(documentRef: DocumentReference, data: Any) = apply { ops += Op.set(documentRef.path, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?) = apply { ops += Op.update(documentRef.path, mapOf(field to value)) }
}
