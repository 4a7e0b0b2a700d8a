/*
 * Loads one user document and the number of customer documents tied to it, then shows them as a
 * profile. Two separate Firestore reads start in a LaunchedEffect keyed on dealerUid. Each success
 * listener writes its own piece of Compose state, so the profile and the count can arrive in
 * either order. The body picks between a loading text, a not-found text and the full profile from
 * the dealer snapshot alone, so the count reads 0 until its query returns.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

/**
 * One dealer's profile, key balance and number of customers (customers with dealer_Id == dealerUid).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DealerDetailScreen(navController: NavController, dealerUid: String) {
    // getInstance returns the shared default Firestore instance, so calling it on every
    // recomposition does not create new clients.
    val db = FirebaseFirestore.getInstance()
    // Null means the user read hasn't returned yet; a returned snapshot can still describe a
    // missing document, which the body checks with exists().
    var dealer by remember { mutableStateOf<DocumentSnapshot?>(null) }
    // Stays 0 until the customer query succeeds, and stays 0 if that query fails, since no failure
    // listener is attached.
    var customerCount by remember { mutableStateOf(0) }

    // An empty uid starts no reads, so dealer stays null and the body keeps showing the loading
    // text.
    LaunchedEffect(dealerUid) {
        if (dealerUid.isEmpty()) return@LaunchedEffect
        db.collection("users").document(dealerUid).get()
            .addOnSuccessListener { doc -> dealer = doc }
        // The count comes from fetching every matching document and taking snap.size(); three
        // customers whose dealer_Id equals dealerUid give "Customers: 3".
        db.collection("customers").whereEqualTo("dealer_Id", dealerUid).get()
            .addOnSuccessListener { snap -> customerCount = snap.size() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dealer Details") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(20.dp).fillMaxSize()) {
            // Copied to a local val so the smart cast after the null check holds, because a
            // delegated var can't be smart-cast.
            val d = dealer
            if (d == null) {
                Text("Loading...")
            } else if (!d.exists()) {
                Text("Dealer not found")
            } else {
                Text(d.getString("name") ?: "No Name", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text("Email: ${d.getString("email") ?: ""}")
                Text("Mobile: ${d.getString("mobile") ?: ""}")
                // Optional fields print only when present and not blank, so a shop_name of "  "
                // adds no line.
                d.getString("shop_name")?.takeIf { it.isNotBlank() }?.let { Text("Shop: $it") }
                d.getString("city")?.takeIf { it.isNotBlank() }?.let { Text("City: $it") }
                d.getString("address")?.takeIf { it.isNotBlank() }?.let { Text("Address: $it") }
                Spacer(Modifier.height(12.dp))
                // available_keys is read as a Long; a missing field shows as 0.
                Text("Available Keys: ${d.getLong("available_keys") ?: 0L}", fontWeight = FontWeight.Bold)
                Text("Customers: $customerCount", fontWeight = FontWeight.Bold)
            }
        }
    }
}
