// Stand-in for the Firebase Firestore SDK: document and query snapshots (typed getters, toObject by reflection).
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val reference: DocumentReference, stored: Map<String, Any?>?) {
    // The snapshot owns a deep copy, so changing it never changes the database.
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? = norm(stored) as Map<String, Any>?

    val id: String get() = reference.id

    fun exists() = data != null

    operator fun get(field: String): Any? = data?.get(field)

    // A stored value of another type is an error, as in Firestore; a missing one is null.
    private inline fun <reified T> typed(field: String): T? =
        get(field)?.let { it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}") }

    fun getString(field: String) = typed<String>(field)

    fun getLong(field: String) = typed<Number>(field)?.toLong()

    fun getDouble(field: String) = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String) = typed<Boolean>(field)

    // Needs a no-argument constructor (a Kotlin class with a default for every parameter has one).
    fun <T> toObject(valueType: Class<T>): T? {
        val d = data ?: return null
        val obj = valueType.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (f in dataFields(valueType)) {
            if (f.name !in d) continue
            val v = d[f.name]
            if (v == null && f.type.isPrimitive) continue
            f.set(obj, if (v is Number) toNumberType(v, f.type) else v)
        }
        return obj
    }

    private fun toNumberType(v: Number, type: Class<*>): Any = when (type.kotlin.javaObjectType) {
        Int::class.javaObjectType -> v.toInt()
        Long::class.javaObjectType -> v.toLong()
        Double::class.javaObjectType -> v.toDouble()
        Float::class.javaObjectType -> v.toFloat()
        Short::class.javaObjectType -> v.toShort()
        Byte::class.javaObjectType -> v.toByte()
        else -> v
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size

    override fun iterator() = documents.iterator()
}
