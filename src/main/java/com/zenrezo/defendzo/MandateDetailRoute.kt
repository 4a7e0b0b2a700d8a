/*
 * Shows MandateDetailScreen for the "id" route argument, together with the NavHostController the
 * route was built with.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.MandateDetailScreen

internal class MandateDetailRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Falls back to an empty string when the arguments are absent or lack "id", which keeps
        // the value non-null.
        val id = backStackEntry.arguments?.getString("id") ?: ""

        MandateDetailScreen(navController, id)
    }
}
