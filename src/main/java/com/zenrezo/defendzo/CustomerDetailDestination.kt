/*
 * Shows the customer-detail screen, taking the "customerId" string from the back stack entry's
 * arguments and passing it along with the controller.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenrezo.defendzo.screens.CustomerDetailScreen

internal class CustomerDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no arguments, or no such key, the screen receives an empty string.
        val customerId = backStackEntry.arguments?.getString("customerId") ?: ""
        CustomerDetailScreen(navController, customerId)
    }
}
