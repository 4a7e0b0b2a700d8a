/*
 * Shows the postpaid bill form by giving RechargeBaseScreen its title, four operator names, a
 * mobile number hint and the type key postpaid.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun PostpaidScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "Postpaid Bill Payment",
        operators = listOf("JIO POSTPAID", "AIRTEL POSTPAID", "VI POSTPAID", "BSNL POSTPAID"),
        hint = "Enter Mobile Number",
        type = "postpaid"
    )
}
