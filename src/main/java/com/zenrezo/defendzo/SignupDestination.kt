/*
 * Shows the signup screen for a navigation route, passing the controller and null as the screen's
 * second argument.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenrezo.defendzo.screens.SignupScreen

internal class SignupDestination(private val navController: NavHostController) {
    /**
     * No back stack argument feeds that second parameter.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {SignupScreen(navController, null)}
}
