/*
 * Holds a transaction's id, amount, sender and time, all defaulted.
 */
package com.zenrezo.defendzo.screens

data class KeyTransaction(
    val txnId: String = "",
    val amount: Long = 0L,
    val fromName: String = "",
    val fromRole: String = "",
    val timestamp: Long = 0L
)
