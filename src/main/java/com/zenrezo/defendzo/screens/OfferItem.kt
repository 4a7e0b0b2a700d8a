package com.zenrezo.defendzo.screens

import androidx.compose.ui.graphics.Color

// ── Key offers ─────────────────────────────────────────────────────────────
data class OfferItem(
    val buyCount:    String,
    val getCount:    String,
    val price:       String,
    val perKey:      String,
    val accentColor: Color
)
