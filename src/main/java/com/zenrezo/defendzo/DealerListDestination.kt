/*
 * Wraps DealerListScreen in a class that holds a NavHostController and exposes it as an invokable
 * composable for one navigation destination.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.DealerListScreen

class DealerListDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The screen receives the controller captured at construction.
        DealerListScreen(navController)
    }
}
