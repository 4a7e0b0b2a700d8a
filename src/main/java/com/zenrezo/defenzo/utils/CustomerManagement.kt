/*
 * Stores one customer record in the Firestore "customers" collection and returns the pending
 * write. The record holds contact details, two IMEI values, an optional photo URI and a creation
 * timestamp.
 */
package com.zenrezo.defenzo.utils

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

object CustomerManagement {
    
    fun saveCustomer(
        name: String,
        mobile: String,
        address: String,
        imei1: String,
        imei2: String,
        photoUri: String?
    ): Task<DocumentReference> {
        val db = FirebaseFirestore.getInstance()
        // Firestore's add assigns the document ID, and a null photoUri is stored as a null field.
        val customerData = hashMapOf(
            "name" to name,
            "mobile" to mobile,
            "address" to address,
            "imei1" to imei1,
            "imei2" to imei2,
            "photoUri" to photoUri,
            "createdAt" to System.currentTimeMillis()
        )
        
        // The caller gets the write's Task, so a failed save is not taken as saved.
        return db.collection("customers")
            .add(customerData)
            .addOnSuccessListener { }
            .addOnFailureListener { }
    }
}
