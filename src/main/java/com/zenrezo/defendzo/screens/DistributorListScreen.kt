/*
 * Shows a live list of distributor accounts from Firestore on a dark-themed Compose screen.
 * DistributorListScreen keeps the list and a loading flag in remembered state. A snapshot listener
 * on "users", filtered to role "distributor", writes to that state. The UI then shows a spinner,
 * an empty message or a lazy column of DistributorItem cards. The listener is removed when the
 * screen leaves composition.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DistributorListScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    // Each entry is one user document's field map; it starts empty, so until the first snapshot
    // the loading flag alone decides what is shown.
    var distList by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Stays true until the listener first fires, whether it brings data or an error.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the listener is attached once per composition, and every later Firestore
    // change to distributor users replaces the whole list until the screen leaves.
    DisposableEffect(Unit) {
        val registration = db.collection("users")
            .whereEqualTo("role", "distributor")
            .addSnapshotListener { snap, e ->
                // On error keep the current list and just stop the spinner
                if (e != null) {
                    isLoading = false
                    return@addSnapshotListener
                }
                // A document with null data becomes an empty map, so it still gets a row with the
                // fallback name; a null snapshot empties the list.
                distList = snap?.documents?.map { it.data ?: mapOf() } ?: emptyList()
                isLoading = false
            }
        // Detaching here stops snapshot callbacks from writing state after the screen is gone.
        onDispose { registration.remove() }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Distributors") }) },
        containerColor = Color(0xFF0D1117)
    ) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF238636))
            }
        } else if (distList.isEmpty()) {
            // Also reached when the first snapshot fails, because an error leaves the initial
            // empty list in place.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No Distributors Found", color = Color.Gray)
            }
        } else {
            // Only the list applies the Scaffold padding; the spinner and empty message center in
            // the full area.
            LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp)) {
                // A missing or non-String "orgName" field shows as "Org".
                items(distList) { dist ->
                    val distOrgName = dist["orgName"] as? String ?: "Org"

                    DistributorItem(
                        name = distOrgName,
                        onClick = {}
                    )
                }
            }
        }
    }
}

@Composable
fun DistributorItem(name: String, onClick: () -> Unit) {
    // The card spans the full width with vertical gaps between rows, and the whole card is the
    // click target.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22))
    ) {
        Text(name, color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
    }
}
