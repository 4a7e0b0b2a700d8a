/*
 * Builds a fixed list of fourteen B2CItem values on each composition and lays them out two per row
 * in a LazyVerticalGrid under a Scaffold with a back-arrow top bar. Each item gives OptionCard its
 * emoji and title, and its route string goes to navController.navigate from the card's click
 * lambda. Those route strings must match destinations in the navigation graph, since navigate
 * throws for a route it cannot resolve; the back arrow pops the stack instead.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zenrezo.defendzo.OptionCard

/**
 * A grid of the recharge, bill and wallet services; a tap opens the service's route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun B2CServicesScreen(navController: NavController) {
    // Order here is grid order, filled left to right and then down, so index 0 is top-left and
    // index 13 ends the seventh row. The list is rebuilt on every recomposition, which is cheap at
    // this size.
    val services = listOf(
        B2CItem("\ud83d\udcf1", "Mobile Recharge", "recharge"),
        B2CItem("\ud83d\udcde", "Postpaid", "postpaid"),
        B2CItem("\ud83d\udce1", "DTH", "dth"),
        B2CItem("\ud83d\udca1", "Electricity", "electricity"),
        B2CItem("\ud83d\ude97", "FASTag", "fastag"),
        B2CItem("\ud83d\udd25", "Gas", "gas"),
        B2CItem("\ud83c\udfe6", "Loan Repayment", "loan"),
        B2CItem("\ud83d\udee1\ufe0f", "Insurance", "insurance"),
        B2CItem("\ud83d\udc46", "AEPS", "aeps"),
        B2CItem("\ud83d\udcb0", "Wallet Topup", "wallet_topup"),
        B2CItem("\ud83d\udcdc", "Wallet History", "wallet_history"),
        B2CItem("\ud83e\uddfe", "Recharge History", "recharge_history"),
        B2CItem("\u23f0", "Upcoming Recharges", "upcoming_recharge"),
        B2CItem("\ud83d\udcc8", "Earnings", "earning_dashboard")
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("B2C Services") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The item's route is used verbatim, with no arguments appended.
            items(services) { item ->
                OptionCard(item.emoji, item.title) { navController.navigate(item.route) }
            }
        }
    }
}
