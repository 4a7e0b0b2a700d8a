// Stand-in for the Firebase Firestore SDK: collection and document references and queries over the in-memory database
// in FirebaseFirestore.kt (whereEqualTo, whereGreaterThan, orderBy, limit, get, snapshot listeners).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.randomId

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(filter: ((Map<String, Any?>) -> Boolean)? = null, order: Pair<String, Direction>? = null, limit: Long = max) =
        Query(db, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        val v = norm(value)
        return with(filter = { d -> field in d && (compareSame(d[field], v)?.let { it == 0 } ?: (d[field] == v)) })
    }

    fun whereGreaterThan(field: String, value: Any): Query {
        val v = norm(value)
        return with(filter = { d -> (compareSame(d[field], v) ?: 0) > 0 })
    }

    // Missing fields sort first in ascending order (nulls, then booleans, numbers, strings, others).
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = with(order = field to direction)

    /**
     * A limit of zero or less is accepted here, unlike Firestore, which throws
     * IllegalArgumentException as soon as limit is called.
     */
    fun limit(limit: Long) = with(limit = limit)

    fun get(): Task<QuerySnapshot> = db.task { db.query(this) }

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        db.listen({ parentOf(it) == path }, { db.query(this) }, listener)

    internal fun <E : Map.Entry<String, Map<String, Any?>>> select(rows: List<E>): List<E> {
        val comparator = orders.fold(Comparator<E> { _, _ -> 0 }) { c, (field, direction) ->
            val byField = Comparator<E> { a, b ->
                val x = a.value[field]
                val y = b.value[field]
                // A document missing the ordered field stays in the results with rank 0, unlike
                // Firestore, where orderBy drops such documents.
                rank(x).compareTo(rank(y)).takeIf { it != 0 } ?: compareSame(x, y) ?: 0
            }
            c.then(if (direction == Direction.DESCENDING) byField.reversed() else byField)
        }
        return rows.filter { r -> filters.all { it(r.value) } }.sortedWith(comparator).take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }

    private fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(randomId(20))

    fun document(documentPath: String) = DocumentReference(db, checkedPath("$path/$documentPath", true))

    fun add(data: Any): Task<DocumentReference> = document().let { ref -> db.write(listOf(Op.set(ref.path, data)), ref) }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, checkedPath("$path/$collectionPath", false))

    fun get(): Task<DocumentSnapshot> = db.task { db.read(path) }

    fun set(data: Any): Task<Void> = db.write<Void>(listOf(Op.set(path, data)), null)

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> = db.write<Void>(listOf(Op.update(path, data)), null)

    fun delete(): Task<Void> = db.write<Void>(listOf(Op.delete(path)), null)

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        db.listen({ it == path }, { db.read(path) }, listener)
}
