/*
 * Shows SignupScreen with the NavHostController and the optional "distributorUid" route argument
 * read from the back stack entry.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.SignupScreen

internal class SignupRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Unlike the "imei" and "id" arguments in the other routes, this value stays nullable, so
        // SignupScreen receives null when there is no bundle or no key.
        val distributorUid = backStackEntry.arguments?.getString("distributorUid")

        SignupScreen(navController, distributorUid)
    }
}
