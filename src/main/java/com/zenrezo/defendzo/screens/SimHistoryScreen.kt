package com.zenrezo.defendzo.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * SIM changes the device app recorded (`devices/{imei}/sim_history`), newest first.
 */
@Composable
fun SimHistoryScreen(navController: NavController, imei: String) {
    DeviceHistoryScreen(navController, imei, "SIM History", "sim_history", "No SIM changes recorded", rowLines = { doc ->
        listOf(
            (doc.get("sim_number")?.toString() ?: "").ifEmpty { "Unknown SIM" },
            "Operator: ${(doc.getString("operator") ?: "").ifEmpty { "-" }}"
        )
    })
}
