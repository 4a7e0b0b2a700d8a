/*
 * Holds mandate details as strings; each defaults empty except status, which starts PENDING.
 */
package com.zenrezo.defendzo.screens

data class MandateModel(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val amount: String = "",
    val tenure: String = "",
    val frequency: String = "",
    val link: String = "",
    val status: String = "PENDING"
)
