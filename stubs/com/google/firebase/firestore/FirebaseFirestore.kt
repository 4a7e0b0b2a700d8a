// Stand-in for the Firebase Firestore SDK: an in-memory document database shared by all FirebaseApps. Documents live
// under their full path (collection/doc/collection/doc); writes are applied all-or-nothing under one lock; results
// come back as completed gms Tasks and snapshot listeners are called on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // Tests only: while set, every read, write, transaction and listener call fails with this message.
    @Volatile var testFailure: String? = null

    // Tests only: how many snapshot listeners are registered and not yet removed.
    val listenerCount: Int get() = synchronized(this) { watches.size }

    fun collection(collectionPath: String) = CollectionReference(this, checkedPath(collectionPath, false))

    fun document(documentPath: String) = DocumentReference(this, checkedPath(documentPath, true))

    fun batch() = WriteBatch(this)

    // The function runs under the database lock, so nothing else writes in between; its writes apply after it returns.
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = synchronized(this) {
        try {
            val tx = Transaction(this)
            // The function runs once here, while Firestore may run it again when the data changes
            // under it.
            val result = function(tx)
            commit(tx.ops)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun failIfSet() = testFailure?.let { throw FirebaseFirestoreException(it) }

    // A finished Task of what block returns, or of the FirebaseFirestoreException it throws.
    internal fun <T> task(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    internal fun read(path: String): DocumentSnapshot = synchronized(this) { failIfSet(); DocumentSnapshot(DocumentReference(this, path), docs[path]) }

    internal fun query(q: Query): QuerySnapshot = synchronized(this) {
        failIfSet()
        val rows = docs.subMap("${q.path}/", "${q.path}/\uffff").entries.filter { parentOf(it.key) == q.path }
        QuerySnapshot(q.select(rows).map { DocumentSnapshot(DocumentReference(this, it.key), it.value) })
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> write(ops: List<Op>, result: T?): Task<T> = task { commit(ops); result as T }

    // Applies every op or none (update of a missing document fails the whole commit).
    internal fun commit(ops: List<Op>) = synchronized(this) {
        failIfSet()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (op in ops) {
            val old = if (op.path in staged) staged[op.path] else docs[op.path]
            staged[op.path] = when {
                op.data == null -> null
                !op.merge -> resolve(op.data, null)
                old == null -> throw FirebaseFirestoreException("NOT_FOUND: No document to update")
                else -> old + resolve(op.data, old)
            }
        }
        staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
        watches.toList().forEach { w -> if (staged.keys.any(w.touches)) w.fire() }
    }

    private fun resolve(data: Map<String, Any?>, old: Map<String, Any?>?): Map<String, Any?> =
        data.mapValues { (k, v) -> if (v is FieldValue) v.applyTo(old?.get(k)) else v }

    // read() takes the snapshot now (under the lock); the listener gets it, or the read's error, on the main thread.
    internal fun <S> listen(touches: (String) -> Boolean, read: () -> S, listener: (S?, FirebaseFirestoreException?) -> Unit):
        ListenerRegistration = synchronized(this) { Watch(touches, read, listener).also { watches += it; it.fire() } }

    private inner class Watch<S>(val touches: (String) -> Boolean, val read: () -> S,
                                 val listener: (S?, FirebaseFirestoreException?) -> Unit) : ListenerRegistration {
        @Volatile var live = true

        fun fire() {
            val deliver = try {
                val snapshot = read();
                { listener(snapshot, null) }
            } catch (e: FirebaseFirestoreException) {
                { listener(null, e) }
            }
            main.post { if (live) deliver() }
        }

        override fun remove() {
            live = false
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        @JvmStatic fun getInstance(): FirebaseFirestore {
            FirebaseApp.getInstance()
            return FirebaseApp.shared("firestore") { FirebaseFirestore() }
        }
    }
}

internal class Op(val path: String, val data: Map<String, Any?>?, val merge: Boolean) {
    companion object {
        fun set(path: String, data: Any) = Op(path, asData(data), false)
        fun update(path: String, data: Map<String, Any?>) = Op(path, asData(data), true)
        fun delete(path: String) = Op(path, null, false)
    }
}

internal fun parentOf(path: String) = path.substringBeforeLast('/', "")

internal fun checkedPath(path: String, document: Boolean): String {
    val parts = path.split('/')
    require(parts.none { it.isEmpty() } && (parts.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} reference: \"$path\""
    }
    return path
}

@Suppress("UNCHECKED_CAST")
internal fun asData(data: Any): Map<String, Any?> =
    norm(data) as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object")

// Deep copy with Firestore's number types: whole numbers become Long, decimals Double; objects become maps of their fields.
internal fun norm(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is FieldValue, is DocumentReference -> v
    is Int, is Long, is Short, is Byte -> v.toLong()
    is Number -> v.toDouble()
    is Char, is Enum<*> -> v.toString()
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { it.key.toString() to norm(it.value) }
    is Iterable<*> -> v.map(::norm)
    is Array<*> -> v.map(::norm)
    else -> dataFields(v.javaClass).associateTo(LinkedHashMap<String, Any?>()) { it.name to norm(it.get(v)) }
}

internal fun dataFields(cls: Class<*>): List<Field> =
    generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic && '$' !in it.name }
        .onEach { it.isAccessible = true }.toList()

// Ordering of two values of the same kind (numbers compare by value, Long and Double alike); null when not comparable.
internal fun compareSame(a: Any?, b: Any?): Int? = when {
    a is Long && b is Long -> a.compareTo(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is String && b is String -> a.compareTo(b)
    a is Boolean && b is Boolean -> a.compareTo(b)
    else -> null
}
