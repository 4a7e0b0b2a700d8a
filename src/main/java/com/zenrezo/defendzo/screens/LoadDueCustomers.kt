package com.zenrezo.defendzo.screens

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

fun loadDueCustomers(
    db: FirebaseFirestore,
    dueCustomers: MutableState<List<EMIDue>>,
    filteredDue: MutableState<List<EMIDue>>,
    isLoading: MutableState<Boolean>
) {
    dueCustomersQuery(db)
        .get()
        .addOnSuccessListener { docs ->
            val dueList = dueCustomersOf(docs)
            // Both lists get the same result so a filter starts from the full set.
            dueCustomers.value = dueList
            filteredDue.value = dueList
            isLoading.value = false
        }
        // A failed query ends the loading too, leaving the lists as they were.
        .addOnFailureListener { isLoading.value = false }
}

// Only the signed-in dealer's customers with at least one paid instalment are fetched, so
// customers with a paid count of zero never appear in the due list.
fun dueCustomersQuery(db: FirebaseFirestore): Query =
    db.collection("customers")
        .whereEqualTo("dealer_Id", FirebaseAuth.getInstance().currentUser?.uid ?: "")
        .whereGreaterThan("emi_paid_count", 0)

// The customers of the query's result that still have an instalment due.
fun dueCustomersOf(docs: QuerySnapshot): List<EMIDue> =
    docs.documents.mapNotNull { doc ->
        val data = doc.data
        if (data != null) {
            // Firestore returns integers as Long; a missing or non-Long value counts as
            // zero.
            val paid = (data["emi_paid_count"] as? Long ?: 0L).toInt()
            val total = (data["tenure"] as? Long ?: 0L).toInt()
            val dates = data["emi_dates"] as? List<*> ?: emptyList<Any?>()
            // Firestore cannot compare two fields, so paid < tenure is checked here
            if (paid < total && paid < dates.size) {
                EMIDue(
                    customerId = doc.id,
                    name = (data["name"] as? String).orEmpty(),
                    mobileNumber = (data["mobile_number"] as? String).orEmpty(),
                    dueAmount = data["emi"] as? Double ?: 0.0,
                    dueDate = (dates[paid] as Number).toLong(),
                    totalDue = total - paid
                )
            } else null
        } else null
    }
