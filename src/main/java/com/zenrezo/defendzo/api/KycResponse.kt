/*
 * Reply to the subaccount request, giving a success flag and the account_id.
 */
package com.zenrezo.defendzo.api

data class KycResponse(
    val success: Boolean,
    val account_id: String
)
