/*
 * Shows a user's wallet balance and wallet transactions from two independent Firestore listeners.
 * Both are registered in one DisposableEffect keyed on uid and removed together when it ends. The
 * balance comes from the user's document. The transactions come from a uid query and are sorted in
 * the app. Each snapshot replaces its state as a whole and Compose redraws. Transactions stay as
 * raw DocumentSnapshot values and are read field by field in each card, with 0 or empty text used
 * when a field is missing.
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
import androidx.compose.material3.MaterialTheme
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
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The signed-in user's live wallet balance (users/{uid}.wallet_balance) and wallet_transactions,
 * newest first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletHistoryScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    // balance shows 0 until the first snapshot of the user document arrives.
    var balance by remember { mutableStateOf(0L) }
    var transactions by remember { mutableStateOf<List<DocumentSnapshot>>(emptyList()) }

    DisposableEffect(uid) {
        // This listener ignores the error argument. A null snapshot, a missing document or a
        // missing wallet_balance all set balance to 0.
        val balanceReg = db.collection("users").document(uid)
            .addSnapshotListener { snap, _ ->
                balance = snap?.getLong("wallet_balance") ?: 0L
            }
        // Unlike the balance, an error or a null snapshot here keeps the previous transaction
        // list.
        val txnReg = db.collection("wallet_transactions")
            .whereEqualTo("uid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                // The list is put in newest-first order: timestamps 200, 500 and 100 become 500,
                // 200, 100, and a missing timestamp counts as 0 and goes last.
                transactions = snap.documents.sortedByDescending { it.getLong("timestamp") ?: 0L }
            }
        // Both registrations end together when the screen leaves composition or uid changes.
        onDispose {
            balanceReg.remove()
            txnReg.remove()
        }
    }

    // One formatter is remembered and reused across recompositions. It prints day/month/year and a
    // 12-hour time with an AM/PM marker, in the device's default locale.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Wallet History") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            // The balance is read as a Long, so it shows as whole rupees.
            Text(
                "Wallet Balance: \u20b9$balance",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // This message appears above a LazyColumn that is empty at that moment.
            if (transactions.isEmpty()) {
                Text("No Transactions Found", modifier = Modifier.padding(top = 16.dp))
            }
            LazyColumn {
                items(transactions) { txn ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            // The amount is read as a Long, so a missing or non-numeric amount
                            // shows as ₹0.
                            Text("\u20b9${txn.getLong("amount") ?: 0L}", fontWeight = FontWeight.Bold)
                            Text("Type: ${txn.getString("type") ?: ""}")
                            Text("Status: ${txn.getString("status") ?: ""}")
                            // A missing timestamp becomes Date(0), the epoch instant, shown in the
                            // device's time zone.
                            Text("Date: ${dateFormat.format(Date(txn.getLong("timestamp") ?: 0L))}")
                        }
                    }
                }
            }
        }
    }
}
