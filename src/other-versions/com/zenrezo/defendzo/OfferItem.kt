/*
 * A display row for an offer: quantity, price, free, landing and a color.
 */
package com.zenrezo.defendzo

import androidx.compose.ui.graphics.Color

data class OfferItem(
    val qty: String,
    val price: String,
    val free: String,
    val landing: String,
    val color: Color
)
