/*
 * Shows SimHistoryScreen for the "imei" route argument, passing the NavHostController the route
 * was constructed with.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.SimHistoryScreen

internal class SimHistoryRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Absent arguments or a missing key give "", so the screen always receives a non-null
        // string.
        val imei = backStackEntry.arguments?.getString("imei") ?: ""

        SimHistoryScreen(navController, imei)
    }
}
