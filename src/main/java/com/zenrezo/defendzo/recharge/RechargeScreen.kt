package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * Prepaid mobile recharge form; the type "prepaid" tags the request.
 */
@Composable
fun RechargeScreen(navController: NavController) {
    // The type "prepaid" is sent to the backend and stored with each history entry.
    RechargeBaseScreen(
        title = "Mobile Recharge",
        operators = listOf("JIO", "AIRTEL", "VI", "BSNL"),
        hint = "Enter Mobile Number",
        type = "prepaid"
    )
}
