/*
 * Shows WalletHistoryScreen as a navigation destination, passing the NavHostController given to
 * the route.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.WalletHistoryScreen

internal class WalletHistoryScreenRoute(
    private val navController: NavHostController
) {
    /**
     * As a member extension operator, it can be invoked only where this route is in scope and an
     * AnimatedContentScope is the receiver.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        WalletHistoryScreen(
            navController
        )
    }
}
