package com.zenrezo.defendzo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DefendzoColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF00897B),
    background = Color(0xFFF5F7FA)
)

@Composable
fun DefendzoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DefendzoColors, content = content)
}
