/*
 * Reply to a mandate-link request, giving a success flag and the link.
 */
package com.zenrezo.defendzo.api

data class MandateResponse(
    val success: Boolean,
    val link: String
)
