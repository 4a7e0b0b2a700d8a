/*
 * Holds an admin menu entry's icon, label, target route and description.
 */
package com.zenrezo.defendzo.model

import androidx.compose.ui.graphics.vector.ImageVector

data class AdminMenuItem(
    val icon: ImageVector,
    val label: String,
    val route: String,
    val description: String = ""
)
