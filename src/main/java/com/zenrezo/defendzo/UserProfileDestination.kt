/*
 * Shows the user profile screen for a navigation route, handing it the controller this destination
 * was built with.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenrezo.defendzo.screens.UserProfileScreen

internal class UserProfileDestination(private val navController: NavHostController) {
    /**
     * The operator form lets callers invoke the instance like a composable function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {UserProfileScreen(navController)}
}
