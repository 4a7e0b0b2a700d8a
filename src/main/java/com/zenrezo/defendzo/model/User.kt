/*
 * Holds one user's profile, keyed by the Firestore document id, and builds it from a snapshot
 * through fromDoc.
 */
package com.zenrezo.defendzo.model

import com.google.firebase.firestore.DocumentSnapshot

data class User(
    val id: String = "",          // firestore doc id
    val name: String = "",
    val role: String = "",
    val added_by: String = "",
    val email: String = ""
) {
    companion object {
        /**
         * Reads each field by name, putting No Name in place of a missing name and empty strings
         * in place of other missing fields.
         */
        fun fromDoc(doc: DocumentSnapshot): User {
            return User(
                id = doc.id,
                name = doc.getString("name") ?: "No Name",
                role = doc.getString("role") ?: "",
                added_by = doc.getString("added_by") ?: "",
                email = doc.getString("email") ?: ""
            )
        }
    }
}
