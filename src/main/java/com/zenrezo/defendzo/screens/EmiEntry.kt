package com.zenrezo.defendzo.screens

// Payment history
data class EmiEntry(
    val emi_date: String = "",
    val emi_amount: String = "",
    val payment_date: String = "",
    val mode: String = "",
    val status: String = "",
    val penalty_amount: String = "",
    val total_due: String = ""
)
