/*
 * Result of createMandate; authorizationUrl is nullable, so check it before use.
 */
package com.zenrezo.defendzo.screens

data class MandateResponse(
    val success: Boolean,
    val authorizationUrl: String?
)
