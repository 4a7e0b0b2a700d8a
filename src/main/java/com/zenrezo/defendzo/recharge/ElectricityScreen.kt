/*
 * Shows the electricity bill form by giving RechargeBaseScreen its title, four board names, a
 * consumer number hint and the type key electricity.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun ElectricityScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "Electricity Bill",
        operators = listOf("CSPDCL", "MPPKVVCL", "BSES", "UPPCL"),
        hint = "Enter Consumer Number",
        type = "electricity"
    )
}
