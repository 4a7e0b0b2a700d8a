package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * The recharge history list limited to recharges still PENDING.
 */
@Composable
fun UpcomingRechargeScreen(navController: NavController) {
    // An exact, case-sensitive match, so a status of "pending" is not listed.
    RechargeHistoryList(navController, "Upcoming Recharges") { it.status == "PENDING" }
}
