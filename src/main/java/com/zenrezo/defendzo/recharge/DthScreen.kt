/*
 * Shows the DTH recharge form by handing RechargeBaseScreen its title, four operator names, a
 * customer ID hint and the type key dth.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun DthScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "DTH Recharge",
        operators = listOf("TATA PLAY", "AIRTEL DTH", "DISH TV", "SUN DIRECT"),
        hint = "Enter Customer ID",
        type = "dth"
    )
}
