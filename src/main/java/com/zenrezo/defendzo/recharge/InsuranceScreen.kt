/*
 * Shows the insurance premium form by giving RechargeBaseScreen its title, four insurer names, a
 * policy number hint and the type key insurance.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun InsuranceScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "Insurance Premium",
        operators = listOf("LIC", "HDFC LIFE", "ICICI PRU", "SBI LIFE"),
        hint = "Enter Policy Number",
        type = "insurance"
    )
}
