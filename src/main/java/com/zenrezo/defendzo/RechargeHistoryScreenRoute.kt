/*
 * Shows RechargeHistoryScreen as a navigation destination, handing it the NavHostController held
 * by the route.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.RechargeHistoryScreen

internal class RechargeHistoryScreenRoute(
    private val navController: NavHostController
) {
    /**
     * Must run in composition with an AnimatedContentScope receiver, which the navigation host
     * supplies to each destination's content.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        RechargeHistoryScreen(
            navController
        )
    }
}
