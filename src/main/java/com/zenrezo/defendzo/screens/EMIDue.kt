/*
 * Holds one customer's due instalment and pending count for the reminder list.
 */
package com.zenrezo.defendzo.screens

data class EMIDue(
    val customerId: String = "",
    val name: String = "",
    val mobileNumber: String = "",
    val dueAmount: Double = 0.0,
    val dueDate: Long = 0L,
    val totalDue: Int = 1
)
