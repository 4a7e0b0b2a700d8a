/*
 * Turns a Firestore document into an immutable customer record; every field has an empty or zero
 * default, so a missing or wrongly typed field falls back to that default instead of throwing.
 */
package com.zenrezo.defendzo.screens

import com.google.firebase.firestore.DocumentSnapshot

data class Customer(
    val id: String            = "",
    val name: String          = "",
    val mobileNumber: String  = "",
    val productName: String   = "",
    val productPrice: Double  = 0.0,
    val financeAmount: Double = 0.0,
    val downPayment: Double   = 0.0,
    val tenure: Int           = 0,
    val emi: Double           = 0.0,
    val emiPaid: List<Long>   = emptyList()
) {
    companion object {
        fun fromDoc(doc: DocumentSnapshot): Customer {
            // A snapshot with no data gives an all-default Customer, whose id is empty rather than
            // doc.id.
            val data = doc.data ?: return Customer()
            // Money fields take only Double values: product_price stored as 5000 (a Long) reads as
            // 0.0, while tenure stored as 12 reads as 12.
            return Customer(
                id            = doc.id,
                name          = data["name"] as? String ?: "",
                mobileNumber  = data["mobile_number"] as? String ?: "",
                productName   = data["product_name"] as? String ?: "",
                productPrice  = (data["product_price"] as? Double) ?: 0.0,
                financeAmount = (data["finance_amount"] as? Double) ?: 0.0,
                downPayment   = (data["down_payment"] as? Double) ?: 0.0,
                // Firestore hands whole numbers back as Long
                tenure        = (data["tenure"] as? Number)?.toInt() ?: 0,
                emi           = (data["emi"] as? Double) ?: 0.0,
                emiPaid       = (data["emi_paid"] as? List<Long>) ?: emptyList()
            )
        }
    }
}
