package com.zenrezo.defenzo.utils

import com.google.firebase.firestore.FirebaseFirestore

object CustomerManagement {
    
    fun saveCustomer(
        name: String,
        mobile: String,
        address: String,
        imei1: String,
        imei2: String,
        photoUri: String?
    ) {
        val db = FirebaseFirestore.getInstance()
        val customerData = hashMapOf(
            "name" to name,
            "mobile" to mobile,
            "address" to address,
            "imei1" to imei1,
            "imei2" to imei2,
            "photoUri" to photoUri,
            "createdAt" to System.currentTimeMillis()
        )
        
        db.collection("customers")
            .add(customerData)
            .addOnSuccessListener { }
            .addOnFailureListener { }
    }
}
