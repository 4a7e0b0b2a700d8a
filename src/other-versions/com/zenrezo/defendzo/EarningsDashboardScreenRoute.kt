/*
 * Shows EarningsDashboardScreen when its destination is composed, passing only the
 * NavHostController stored in the route.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.EarningsDashboardScreen

internal class EarningsDashboardScreenRoute(
    private val navController: NavHostController
) {
    /**
     * Needs an AnimatedContentScope receiver, as provided to a destination's content during
     * navigation transitions.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        EarningsDashboardScreen(
            navController
        )
    }
}
