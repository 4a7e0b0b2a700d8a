/*
 * Shows a placeholder earning screen: a Scaffold with a titled top bar and one centred message
 * where dashboard content would go.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

/**
 * TopAppBar is an experimental Material3 API, so the opt-in is needed to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EarningDashboardScreen(navController: NavController) {
    Scaffold(
        topBar = { TopAppBar(title = { Text("Earning Dashboard") }) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Text("Earning Dashboard Coming Soon")
        }
    }
}
