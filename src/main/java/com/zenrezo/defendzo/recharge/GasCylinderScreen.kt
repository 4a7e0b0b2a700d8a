/*
 * Shows the gas booking form by giving RechargeBaseScreen its title, three supplier names, a
 * consumer number hint and the type key gas.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun GasCylinderScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "Gas Cylinder Booking",
        operators = listOf("INDANE", "HP GAS", "BHARAT GAS"),
        hint = "Enter Consumer Number",
        type = "gas"
    )
}
