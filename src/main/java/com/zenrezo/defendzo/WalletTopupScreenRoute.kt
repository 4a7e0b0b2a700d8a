/*
 * Shows WalletTopupScreen as a navigation destination, forwarding the NavHostController supplied
 * at construction.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.WalletTopupScreen

/**
 * The controller is fixed for each route instance, so every composition hands the screen the same
 * one.
 */
internal class WalletTopupScreenRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        WalletTopupScreen(
            navController
        )
    }
}
