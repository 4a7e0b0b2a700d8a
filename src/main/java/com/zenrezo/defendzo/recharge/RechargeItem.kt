/*
 * Holds one recharge entry's mobile, operator, amount and status as strings that default to empty.
 */
package com.zenrezo.defendzo.recharge

data class RechargeItem(
    val mobile: String = "",
    val operator: String = "",
    val amount: String = "",
    val status: String = ""
)
