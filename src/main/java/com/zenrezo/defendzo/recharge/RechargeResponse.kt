package com.zenrezo.defendzo.recharge

/**
 * The backend's answer to a recharge: status is stored with the recharge_history entry and
 * message is shown to the user.
 */
data class RechargeResponse(
    val success: Boolean,
    val message: String,
    val status: String
)
