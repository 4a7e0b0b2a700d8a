/*
 * Shows AepsScreen as a navigation destination, passing along the NavHostController given at
 * construction.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.recharge.AepsScreen

internal class AepsScreenRoute(
    private val navController: NavHostController
) {
    /**
     * Callable only with an AnimatedContentScope receiver, as inside a composable destination's
     * content lambda.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {

        AepsScreen(
            navController
        )
    }
}
