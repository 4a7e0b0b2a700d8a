/*
 * Shows the add-dealer screen, reading a "uid" string from the back stack entry's arguments and
 * passing it along with the controller.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenrezo.defendzo.screens.AddDealerScreen

internal class AddDealerDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // If the entry has no arguments, or they lack that key, the value falls back to "admin".
        val uid = backStackEntry.arguments?.getString("uid") ?: "admin"
        AddDealerScreen(navController, uid)
    }
}
