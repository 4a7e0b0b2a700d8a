/*
 * A single mandate row, with every field held as a string.
 */
package com.zenrezo.defendzo.api

data class MandateItem(
    val name: String,
    val mobile: String,
    val amount: String,
    val tenure: String,
    val status: String
)
