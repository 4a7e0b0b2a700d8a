/*
 * Groups seven Double amounts as one value; nothing here checks that they agree.
 */
package com.zenrezo.defendzo.screens

data class CalculationResult(
    val totalMobilePrice: Double,
    val processingFee: Double,
    val totalAmount: Double,
    val downPayment: Double,
    val financeAmount: Double,
    val emi: Double,
    val financerAmount: Double
)
