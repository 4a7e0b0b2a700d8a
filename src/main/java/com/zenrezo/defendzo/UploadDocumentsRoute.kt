/*
 * Shows UploadDocumentsScreen for the "imei" route argument, along with the NavHostController the
 * route holds.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenrezo.defendzo.screens.UploadDocumentsScreen

internal class UploadDocumentsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // getString is reached only if arguments is non-null, and either a null bundle or a
        // missing key produces "".
        val imei = backStackEntry.arguments?.getString("imei") ?: ""

        UploadDocumentsScreen(navController, imei)
    }
}
