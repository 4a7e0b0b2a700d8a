/*
 * Body that createMandate sends; installments alone is optional and defaults to null.
 */
package com.zenrezo.defendzo.screens

data class MandateRequest(
    val customerName: String,
    val customerMobile: String,
    val amount: Double,
    val frequency: String,
    val installments: Int? = null,
    val startDate: String,
    val oneTime: Boolean,
    val mandateReason: String
)
