/*
 * Creates and hands out six-character keys kept as Firestore documents in the "keys" collection,
 * with the key string as the document ID. New keys start in status "generated" with no owner. The
 * single-key transfer claims one such key for a user, while the batch transfer reassigns keys an
 * admin holds in status "transferred" to a user along with a cash balance. Writes run
 * asynchronously and return nothing, so outcomes appear only in the Task callbacks.
 */
package com.zenrezo.defenzo.ui.utils

import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom

object KeyManagement {
    private val db = FirebaseFirestore.getInstance()
    
    /**
     * Writes one new record per repeat, so a count of zero or less writes nothing.
     */
    fun generateKeys(count: Int, adminId: String) {
        repeat(count) {
            val keyId = generateRandomKey()
            val keyData = hashMapOf(
                "keyId" to keyId,
                "status" to "generated",
                "generated_by" to adminId,
                "assigned_to" to null,
                "createdAt" to System.currentTimeMillis()
            )
            
            // Because the key is the document ID, set replaces any existing document that has the
            // same key.
            db.collection("keys").document(keyId).set(keyData)
        }
    }
    
    // Three letters and three digits in random order
    private fun generateRandomKey(): String {
        val letters = ('A'..'Z').toList()
        val digits = ('0'..'9').toList()
        val random = SecureRandom()
        // Each draw is independent, so characters may repeat; for example, Q,B,Q and 7,0,7 could
        // shuffle to Q7B0Q7.
        val key = (1..3).map { letters[random.nextInt(letters.size)] } +
                 (1..3).map { digits[random.nextInt(digits.size)] }
        return key.shuffled().joinToString("")
    }
    
    fun transferKey(userId: String, role: String, keyCount: Int, cashBalance: String, adminId: String) {
        db.collection("keys")
            .whereEqualTo("assigned_to", adminId)
            .whereEqualTo("status", "transferred")
            .limit(keyCount.toLong())
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.documents.size < keyCount) {
                    // This is raised before any update runs, so a short result, such as 2 keys
                    // found for a keyCount of 3, transfers none.
                    throw Exception("Not enough keys available")
                }
                
                snapshot.documents.forEach { doc ->
                    val updates = mapOf(
                        "status" to "transferred",
                        "assigned_to" to userId,
                        "cashBalance" to cashBalance,
                        "transferredAt" to System.currentTimeMillis()
                    )
                    
                    db.collection("keys").document(doc.id)
                        .update(updates)
                }
            }
            .addOnFailureListener { e ->
                throw Exception("Error transferring keys: ${e.message}")
            }
    }
    
    fun transferKey(keyId: String, toUserId: String) {
        db.collection("keys").document(keyId).get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) {
                    throw Exception("Key not found")
                }
                
                // Only a key still in status "generated" with no owner may move; any other state
                // is rejected before the update.
                if (doc.getString("status") != "generated" || doc.get("assigned_to") != null) {
                    throw Exception("Key is already transferred or invalid")
                }
                
                db.collection("keys").document(keyId)
                    .update(
                        mapOf(
                            "status" to "transferred",
                            "assigned_to" to toUserId,
                            "transferredAt" to System.currentTimeMillis()
                        )
                    )
            }
            .addOnFailureListener { e ->
                throw Exception("Error transferring key: ${e.message}")
            }
    }
}
