/*
 * Lets a signed-in distributor move keys from their own account to one of their dealers, backed by
 * Firestore. On entering composition it loads the dealers whose distributorId is the current uid
 * and subscribes to the 20 newest transfer_history records that uid sent, dropping that
 * subscription when the screen leaves. The user picks a dealer in a searchable dialog, checks its
 * details, enters an amount and confirms. A transaction then debits the distributor's "keys",
 * credits the dealer's "available_keys" and writes a history record, and the dealer is re-read so
 * the card and list show the new count.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * Screen state lives in remembered mutableStateOf holders, so Firestore callbacks that assign them
 * trigger recomposition.
 */
@Composable
fun DistributorKeyManagementScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    val auth = FirebaseAuth.getInstance()
    // An empty uid means no user is signed in; the guard below uses it to show only a message.
    val uid = auth.currentUser?.uid ?: ""

    // Each entry is a user document's fields plus its document id under "id"; selectedDealer is
    // one of these maps, and the transfer addresses the dealer through that "id".
    var dealers by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var selectedDealer by remember { mutableStateOf<Map<String, Any>?>(null) }
    // Kept as raw text and parsed only when Confirm is pressed.
    var keysAmount by remember { mutableStateOf("") }
    // True while a transaction is running; it disables the Confirm button and changes its label.
    var isProcessing by remember { mutableStateOf(false) }
    var showDealerDropdown by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    var transferHistory by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }

    // The Unit key runs this once per entry into composition. The dealer query is a single get(),
    // so afterwards dealers only change through the refresh after a transfer.
    DisposableEffect(Unit) {
        // Load this distributor's dealers
        db.collection("users")
            .whereEqualTo("role", "dealer")
            .whereEqualTo("distributorId", uid)
            .get()
            .addOnSuccessListener { result ->
                dealers = result.documents.map {
                    // A document with null data becomes an empty map with no "id"; every other one
                    // gets its id added so it can be addressed later.
                    it.data?.toMutableMap()?.apply { put("id", it.id) } ?: emptyMap()
                }
            }

        // Load this distributor's transfer history (last 20)
        val registration = db.collection("transfer_history")
            .whereEqualTo("fromId", uid)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(20)
            .addSnapshotListener { snapshot, _ ->
                transferHistory = snapshot?.documents?.map { it.data ?: emptyMap() } ?: emptyList()
            }
        // Removing the snapshot registration stops history updates once the screen is disposed.
        onDispose { registration.remove() }
    }

    // ── Auth guard ────────────────────────────────────────────
    if (uid.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Please login as Distributor",
                color = Color.Red,
                fontSize = 18.sp
            )
        }
        // Returning here keeps the transfer UI from being composed at all.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D1117))
            .padding(16.dp)
    ) {
        Text(
            "Transfer Keys to Dealer",
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(20.dp))

        // ── DEALER DROPDOWN ───────────────────────────────────
        Button(
            onClick = { showDealerDropdown = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF238636))
        ) {
            Text("Select Dealer")
        }

        // The dialog stays open until Close, a dismiss outside it, or a dealer tap.
        if (showDealerDropdown) {
            AlertDialog(
                onDismissRequest = { showDealerDropdown = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showDealerDropdown = false }) {
                        Text("Close")
                    }
                },
                title = { Text("Select Dealer") },
                text = {
                    Column {
                        // Search bar
                        OutlinedTextField(
                            value = searchText,
                            onValueChange = { searchText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Search dealer...") },
                            trailingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White
                            )
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // Recomputed on each recomposition of the dialog body as a
                        // case-insensitive substring match on name, mobile and shop_name, with
                        // missing or non-string fields treated as blank. An empty search keeps
                        // every dealer. For example, "MOB" matches shop_name "City Mobiles"
                        // because both sides are lowercased first.
                        val filteredDealers = dealers.filter { d ->
                            val name = (d["name"] as? String ?: "").lowercase()
                            val mobile = (d["mobile"] as? String ?: "").lowercase()
                            val shop = (d["shop_name"] as? String ?: "").lowercase()
                            val query = searchText.lowercase()
                            name.contains(query) || mobile.contains(query) || shop.contains(query)
                        }

                        LazyColumn(modifier = Modifier.height(300.dp)) {
                            // A tap stores the whole dealer map and closes the dialog; searchText
                            // is kept, so reopening shows the same filter.
                            items(filteredDealers) { d ->
                                TextButton(
                                    onClick = {
                                        selectedDealer = d
                                        showDealerDropdown = false
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        Text(d["name"] as? String ?: "Unknown Dealer", color = Color.White)
                                        // Raw values are interpolated here, so a non-string field
                                        // is printed through toString rather than replaced by
                                        // "N/A".
                                        Text("Shop: ${d["shop_name"] ?: "N/A"} | Mob: ${d["mobile"] ?: "N/A"}", fontSize = 11.sp, color = Color.Gray)
                                    }
                                }
                                Divider(color = Color.Gray.copy(alpha = 0.2f))
                            }
                        }
                    }
                },
                containerColor = Color(0xFF161B22)
            )
        }

        Spacer(Modifier.height(16.dp))

        // ── SELECTED DEALER DETAILS ───────────────────────────
        selectedDealer?.let { d ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Selected Dealer", color = Color(0xFF58A6FF), fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(12.dp))
                    DetailRow("Name", d["name"] as? String ?: "-")
                    DetailRow("Shop Name", d["shop_name"] as? String ?: "-")
                    DetailRow("Mobile", d["mobile"] as? String ?: "-")
                    DetailRow("City", d["city"] as? String ?: "-")
                    // Firestore returns whole numbers as Long, so the cast works for integer
                    // fields; a missing or differently typed field shows 0.
                    DetailRow(
                        "Available Keys",
                        (d["available_keys"] as? Long ?: 0L).toString(),
                        color = Color(0xFFFACC15)
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── KEYS AMOUNT ───────────────────────────────────────
        if (selectedDealer != null) {
            OutlinedTextField(
                value = keysAmount,
                onValueChange = { keysAmount = it },
                label = { Text("Number of Keys to Transfer") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White
                )
            )

            // Validates the amount, runs the debit/credit/history transaction, then on success
            // refreshes the dealer; on failure it only resets isProcessing and reports the error.
            Button(
                onClick = {
                    val amountToSend = keysAmount.toLongOrNull() ?: 0L
                    if (amountToSend <= 0L) {
                        // "abc", "0" and "-5" all end here: toLongOrNull gives null for
                        // non-numbers, which becomes 0.
                        Toast.makeText(context, "Enter valid number of keys", Toast.LENGTH_SHORT).show()
                        return@Button
                    }

                    isProcessing = true
                    val distributorRef = db.collection("users").document(uid)
                    val dealerRef = db.collection("users").document(selectedDealer!!["id"] as String)
                    val historyRef = db.collection("transfer_history").document()

                    db.runTransaction { transaction ->
                        val dSnap = transaction.get(distributorRef)
                        // A missing "keys" field counts as 0, so any positive amount then fails
                        // the check below.
                        val dKeys = dSnap.getLong("keys") ?: 0L

                        // With 50 keys and a request for 80 this throws. The transaction fails and
                        // the failure listener shows a toast, with no writes applied.
                        if (dKeys < amountToSend) {
                            throw Exception("Insufficient Keys in your account! You have only $dKeys keys.")
                        }

                        // Firestore transactions need all reads before any write, so the dealer
                        // read comes before both updates.
                        val dealSnap = transaction.get(dealerRef)
                        val dealKeys = dealSnap.getLong("available_keys") ?: 0L

                        // Firestore may rerun this function if the documents change meanwhile, so
                        // both new values are computed from this attempt's reads. With 100
                        // distributor keys, 30 dealer keys and 20 sent, the results are 80 and 50.
                        transaction.update(distributorRef, "keys", dKeys - amountToSend)
                        transaction.update(dealerRef, "available_keys", dealKeys + amountToSend)

                        // fromId and timestamp are the fields the history listener filters and
                        // sorts on, so this record appears in Recent Transfers once committed. The
                        // timestamp comes from the device clock in milliseconds.
                        transaction.set(historyRef, hashMapOf(
                            "dealerName" to (selectedDealer!!["name"] as? String ?: ""),
                            "amount" to amountToSend,
                            "timestamp" to System.currentTimeMillis(),
                            "transferredById" to uid,
                            "transferredByRole" to "distributor",
                            "toId" to selectedDealer!!["id"] as String,
                            "fromId" to uid
                        ))
                    }.addOnSuccessListener {
                        // Clearing keysAmount also disables Confirm until a new amount is typed.
                        isProcessing = false
                        keysAmount = ""
                        // Reload the dealer so the card and the list show its new key count.
                        dealerRef.get().addOnSuccessListener { snap ->
                            val fresh = (snap.data ?: emptyMap()) + ("id" to snap.id)
                            // Both the card and the matching list entry get the fresh map, so the
                            // dialog shows the new key count too.
                            selectedDealer = fresh
                            dealers = dealers.map { if (it["id"] == snap.id) fresh else it }
                        }
                        // The toast is shown at once and does not wait for the dealer reload.
                        Toast.makeText(context, "✅ $amountToSend Keys transferred successfully!", Toast.LENGTH_LONG).show()
                    }.addOnFailureListener { e ->
                        isProcessing = false
                        Toast.makeText(context, "❌ Failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                enabled = !isProcessing && keysAmount.isNotEmpty()
            ) {
                // The label reflects isProcessing, which only the success and failure listeners
                // reset.
                Text(if (isProcessing) "Transferring..." else "Confirm Transfer")
            }
        }

        Spacer(Modifier.height(24.dp))

        // ── TRANSFER HISTORY ──────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.History, contentDescription = null, tint = Color.Gray)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Recent Transfers", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        Divider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFF30363D))

        // weight(1f) gives the history list whatever height the fixed content above leaves in the
        // column.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
        ) {
            items(transferHistory) { history ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(history["dealerName"] as? String ?: "Dealer", color = Color.White, fontWeight = FontWeight.Medium)
                        // toId is the dealer's document id written by the transfer.
                        Text("ID: ${history["toId"] as? String ?: "-"}", fontSize = 10.sp, color = Color.Gray)
                    }
                    // A record without "amount" shows "+0".
                    Text(
                        "+${history["amount"] ?: 0}",
                        color = Color(0xFF4CAF50),
                        fontWeight = FontWeight.Bold
                    )
                }
                Divider(color = Color(0xFF1E293B))
            }
        }
    }
}

/**
 * Draws one label/value line of the dealer card: the gray label takes 40% of the width and the
 * value 60%, with an optional color to highlight a value such as Available Keys.
 */
@Composable
fun DetailRow(
    label: String,
    value: String,
    color: Color = Color.White
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "$label:",
            modifier = Modifier.weight(0.4f),
            color = Color.Gray
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.6f),
            color = color,
            fontWeight = FontWeight.Medium
        )
    }
}
