/*
 * Shows the FASTag recharge form by giving RechargeBaseScreen its title, four issuer names, a
 * vehicle number hint and the type key fastag.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun FastagScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "FASTag Recharge",
        operators = listOf("PAYTM FASTAG", "ICICI FASTAG", "HDFC FASTAG", "AIRTEL FASTAG"),
        hint = "Enter Vehicle Number",
        type = "fastag"
    )
}
