/*
 * Immutable value pairing an emoji and a title with a route string.
 */
package com.zenrezo.defendzo.screens

data class B2CItem(
    val emoji: String,
    val title: String,
    val route: String
)
