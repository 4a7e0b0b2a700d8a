/*
 * Shows UpcomingRechargeScreen as a navigation destination, giving it the NavHostController
 * captured when the route was created.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.UpcomingRechargeScreen

internal class UpcomingRechargeScreenRoute(
    private val navController: NavHostController
) {
    /**
     * Each composition of the destination calls this, so the screen is called again with the same
     * controller.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        UpcomingRechargeScreen(
            navController
        )
    }
}
