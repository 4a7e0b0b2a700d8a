/*
 * Holds an EMI payment receipt; every property has a default, so it builds without arguments.
 */
package com.zenrezo.defendzo.screens

data class EMIPaymentReceipt(
    val customerName: String = "",
    val mobileNumber: String = "",
    val emiAmount: Double = 0.0,
    val paymentDate: Long = 0L,
    val transactionId: String = "",
    val totalLoan: Double = 0.0,
    val remainingEmi: Int = 0
)
