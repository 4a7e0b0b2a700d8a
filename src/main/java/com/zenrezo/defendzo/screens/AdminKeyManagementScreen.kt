/*
 * Lets an admin find a dealer or distributor by mobile number or email and move a whole number of
 * keys from the admin inventory to that user. It also shows a live list of the newest transfers. A
 * successful search stores the user's id, name and role in screen state, and only then does the
 * transfer card appear. The transfer runs as one Firestore transaction that takes the amount off
 * the admin stock, adds it to the user's key field and writes a history entry. The history
 * listener then picks up that entry on its own.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.util.Locale

/**
 * Every value below is kept with remember, so it survives recomposition but not a configuration
 * change or leaving the screen. After that, search and selection start empty again.
 */
@Composable
fun AdminKeyManagementScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    
    var searchQuery by remember { mutableStateOf("") }
    // An empty id means nothing is selected and hides the transfer card. Only the search success
    // path sets it, so a later failed or non-matching search leaves the earlier selection in
    // place.
    var selectedUserId by remember { mutableStateOf("") }
    var selectedUserName by remember { mutableStateOf("") }
    var selectedUserRole by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var isProcessing by remember { mutableStateOf(false) }
    // Each entry is the raw field map of one transfer_history document, filled only by the
    // snapshot listener below.
    var transferHistory by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }

    // The listener keeps the newest 20 transfers live, including ones made by this screen; it is
    // removed when the screen leaves, and a failed snapshot clears the list.
    DisposableEffect(Unit) {
        val registration = db.collection("transfer_history")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(20)
            .addSnapshotListener { s, _ ->
                transferHistory = s?.documents?.map { d -> d.data ?: emptyMap() } ?: emptyList()
            }
        // Removing the registration stops snapshot callbacks once the composable leaves
        // composition.
        onDispose { registration.remove() }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF0D1117)).padding(16.dp)) {
        Text("Transfer Keys from Admin", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            label = { Text("Mobile Number or Email") },
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = { Icon(Icons.Default.Search, null, tint = Color.Gray) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF58A6FF)
            )
        )

        Button(
            onClick = {
                val field = if (searchQuery.trim().all { it.isDigit() }) "mobile" else "email"
                val query = searchQuery.trim().lowercase()
                db.collection("users").whereEqualTo(field, query).get().addOnSuccessListener { s ->
                    if (!s.isEmpty) {
                        // The field is chosen on the trimmed text; an empty query is all digits
                        // and is searched as mobile "".
                        val doc = s.documents[0]
                        // A missing role becomes "", which fails the dealer/distributor check
                        // below and shows the "not Dealer or Distributor" toast.
                        val role = doc.getString("role") ?: ""
                        val userName = doc.getString("name") ?: "Unknown"
                        
                        // Only the first matching document is looked at. If it has another role,
                        // the search stops even when a later match is a dealer or distributor.
                        if (role == "dealer" || role == "distributor") {
                            selectedUserId = doc.id
                            selectedUserName = userName
                            selectedUserRole = role
                            Toast.makeText(context, "$role found: $userName", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "User found but not Dealer or Distributor", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, "User not found", Toast.LENGTH_SHORT).show()
                    }
                }.addOnFailureListener {
                    // Network or permission failures end here without touching the current
                    // selection.
                    Toast.makeText(context, "Error searching user", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF238636))
        ) {
            Text("Search User")
        }

        Spacer(Modifier.height(12.dp))

        // The card appears only after a search has stored a dealer or distributor id.
        if (selectedUserId.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22))
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Selected: $selectedUserName (${selectedUserRole.uppercase()})", color = Color(0xFF58A6FF), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { amountText = it },
                        label = { Text("Keys Amount") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White
                        )
                    )
                    
                    // Text that is not a whole number ("abc", "2.5") parses to 0, so it is
                    // rejected the same way as "0" or "-3". Only positive Long values go on to the
                    // transaction.
                    Button(
                        onClick = {
                            val amount = amountText.toLongOrNull() ?: 0L
                            if (amount <= 0) {
                                Toast.makeText(context, "Enter valid number", Toast.LENGTH_SHORT).show()
                                return@Button
                            }

                            isProcessing = true

                            val adminRef = db.collection("admin").document("inventory")
                            val userRef = db.collection("users").document(selectedUserId)
                            val logRef = db.collection("transfer_history").document()

                            db.runTransaction { tx ->
                                val adminSnap = tx.get(adminRef)
                                // Both documents are read before any write, which Firestore
                                // transactions require. If contention makes the block run again,
                                // the stock is read fresh each time.
                                val currentAdminStock = adminSnap.getLong("total_stock") ?: 0L
                                
                                // For example, with a stock of 20 and an amount of 30, the thrown
                                // exception aborts the transaction with no writes. The failure
                                // toast then shows "Low Admin Stock! Only 20 keys available."
                                if (currentAdminStock < amount) {
                                    throw Exception("Low Admin Stock! Only $currentAdminStock keys available.")
                                }
                                
                                // A missing user field counts as 0, so the first transfer of 30
                                // sets it to 30. With a stock of 100 and 5 held, a transfer of 30
                                // leaves 70 and 35.
                                val dealerSnap = tx.get(userRef)
                                // Distributor uses 'keys' field, others use 'available_keys'
                                val currentDealerKeys = if (selectedUserRole == "distributor") dealerSnap.getLong("keys") ?: 0L else dealerSnap.getLong("available_keys") ?: 0L
                                
                                // Deduct from Admin
                                tx.update(adminRef, "total_stock", currentAdminStock - amount)
                                
                                // Add to Dealer/Distributor based on their role field
                                if (selectedUserRole == "distributor") {
                                    // The role saved at search time picks the field, so the read
                                    // above and this write always use the same field name.
                                    tx.update(userRef, "keys", currentDealerKeys + amount)
                                } else {
                                    tx.update(userRef, "available_keys", currentDealerKeys + amount)
                                }
                                
                                val logData = hashMapOf(
                                    "fromId" to "admin",
                                    "toId" to selectedUserId,
                                    "dealerName" to selectedUserName,
                                    "transferredByRole" to "admin",
                                    "transferredToRole" to selectedUserRole,
                                    "amount" to amount,
                                    "timestamp" to System.currentTimeMillis()
                                )
                                // logRef got its id before the transaction, so a rerun overwrites
                                // the same document and never adds a second one. The timestamp is
                                // the device clock in milliseconds, which is what the history
                                // listener orders by.
                                tx.set(logRef, logData)
                            }.addOnSuccessListener {
                                // Resetting isProcessing and clearing the amount re-enables the
                                // button only after the text is typed again, because the button
                                // needs non-empty text.
                                isProcessing = false
                                amountText = ""
                                Toast.makeText(context, "✅ $amount Keys transferred to $selectedUserName successfully!", Toast.LENGTH_LONG).show()
                            }.addOnFailureListener { e ->
                                isProcessing = false
                                // e.message carries the low-stock text thrown inside the
                                // transaction, or Firestore's own error text.
                                Toast.makeText(context, "❌ Failed: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        enabled = !isProcessing && amountText.isNotEmpty()
                    ) {
                        // While a transfer is running, the button is disabled and shows a spinner,
                        // so a second tap cannot start another transaction.
                        if (isProcessing) {
                            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Transfer Keys")
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.History, null, tint = Color.Gray)
            Spacer(Modifier.width(8.dp))
            Text("Recent Transfers", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        Divider(Modifier.padding(vertical = 8.dp), color = Color(0xFF30363D))
        
        // The weight lets the list take the height left in the Column and scroll inside it,
        // instead of pushing the layout off screen.
        LazyColumn(Modifier.weight(1f)) {
            items(transferHistory) { log ->
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text("Keys to ${log["dealerName"] ?: "User"}", color = Color.White, fontSize = 14.sp)
                        // The timestamp is read as Long, which is how Firestore returns integer
                        // numbers. A missing or non-Long value falls back to 0 and formats as the
                        // epoch date in the device time zone.
                        Text(
                            java.text.SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(java.util.Date(log["timestamp"] as? Long ?: 0L)), 
                            color = Color.Gray, 
                            fontSize = 12.sp
                        )
                    }
                    // The amount is shown as stored; an entry without one shows "0 Keys".
                    Text("${log["amount"] ?: 0} Keys", color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
