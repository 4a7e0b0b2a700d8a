/*
 * Shows the signed-in user's recharge_history entries through one live Firestore listener. The
 * listener lasts as long as the screen stays composed with the same uid. Each snapshot replaces
 * history with the whole list, sorted again. The caller's filter is then applied on each
 * recomposition, so RechargeHistoryScreen and UpcomingRechargeScreen share one query and one card
 * layout and differ only in their predicate.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The signed-in user's recharge_history, newest first.
 */
@Composable
fun RechargeHistoryScreen(navController: NavController) {
    // This predicate returns true for every item, so every entry of the user is listed.
    RechargeHistoryList(navController, "Recharge History") { true }
}

/**
 * The list behind RechargeHistoryScreen and UpcomingRechargeScreen: the user's recharge_history
 * entries (as RechargeItem, newest first) that pass filter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RechargeHistoryList(navController: NavController, title: String, filter: (RechargeItem) -> Boolean) {
    val db = FirebaseFirestore.getInstance()
    // The uid is read from the current user when the screen composes and keys the listener below.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    // history starts empty, so "No Recharges Found" shows until the first snapshot arrives.
    var history by remember { mutableStateOf<List<RechargeItem>>(emptyList()) }

    // The effect is keyed on uid: a different uid removes the old listener and registers a new
    // one.
    DisposableEffect(uid) {
        // The query filters only by uid, and the newest-first order is applied in the app.
        // Timestamps 300, 100 and 200 become 300, 200, 100. An entry without a timestamp counts as
        // 0 and sinks to the end. On an error or a null snapshot, the previous list is kept.
        val reg = db.collection("recharge_history")
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                // Built field by field so an amount stored as a number still reads as text.
                history = snap.documents
                    .sortedByDescending { it.getLong("timestamp") ?: 0L }
                    .map {
                        // A missing string field becomes empty text, so one incomplete entry does
                        // not stop the rest of the list from showing.
                        RechargeItem(
                            mobile = it.getString("mobile") ?: "",
                            operator = it.getString("operator") ?: "",
                            amount = it.get("amount")?.toString() ?: "",
                            status = it.getString("status") ?: ""
                        )
                    }
            }
        // Removing the registration stops updates once the screen leaves composition or uid
        // changes.
        onDispose { reg.remove() }
    }

    // shown is recomputed on each recomposition from the latest snapshot.
    val shown = history.filter(filter)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            // The message appears above a LazyColumn that is empty at that moment.
            if (shown.isEmpty()) {
                Text("No Recharges Found")
            }
            LazyColumn {
                items(shown) { item ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(item.mobile, fontWeight = FontWeight.Bold)
                            Text("Operator: ${item.operator}")
                            // The amount is printed as stored text after the rupee sign.
                            Text("Amount: \u20b9${item.amount}")
                            Text("Status: ${item.status}")
                        }
                    }
                }
            }
        }
    }
}
