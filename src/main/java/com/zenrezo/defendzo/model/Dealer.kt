/*
 * Holds a dealer's id, name, email, phone and available key count.
 */
package com.zenrezo.defendzo.model

data class Dealer(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val available_keys: Int = 0,
    val phone: String = ""
)
