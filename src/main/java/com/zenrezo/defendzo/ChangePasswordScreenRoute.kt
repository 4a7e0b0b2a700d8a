/*
 * Shows ChangePasswordScreen for a navigation destination, forwarding the NavHostController the
 * route was built with.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.ChangePasswordScreen

internal class ChangePasswordScreenRoute(
    private val navController: NavHostController
) {
    /**
     * Composes the screen on each call, and the same controller instance is reused across
     * recompositions because it is a val of this route.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        ChangePasswordScreen(
         navController
        )
    }
}
