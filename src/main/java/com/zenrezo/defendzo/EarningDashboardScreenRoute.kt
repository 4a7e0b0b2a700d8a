/*
 * Shows EarningDashboardScreen when its destination is composed, supplying only the
 * NavHostController stored at construction.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.EarningDashboardScreen

/**
 * Holding the controller here lets the invoke operator take just the back stack entry from the
 * navigation host.
 */
internal class EarningDashboardScreenRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        EarningDashboardScreen(
            navController
        )
    }
}
