/*
 * Shows LocationHistoryScreen for the "imei" route argument, passing the stored NavHostController
 * along with it.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.LocationHistoryScreen

internal class LocationHistoryRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing key yields "", so the screen receives an empty
        // string rather than null.
        val imei = backStackEntry.arguments?.getString("imei") ?: ""

        LocationHistoryScreen(navController, imei)
    }
}
