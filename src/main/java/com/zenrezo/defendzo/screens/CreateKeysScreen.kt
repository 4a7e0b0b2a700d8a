/*
 * Shows a screen where a positive whole number of keys is added to a running stock total kept in
 * one Firestore document, and lists past additions. A submission first reads the inventory
 * document, then runs a transaction that writes the new total and a history record together. A
 * snapshot listener on the history collection feeds historyList, which drives the card list,
 * newest first. The shared isLoading flag disables the field and button and shows a spinner while
 * a submission is in flight.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun CreateKeysScreen(navController: NavController) {
    // Firestore instance
    val firestore = FirebaseFirestore.getInstance()
    // Holds the raw typed text. It is parsed only when the button is pressed, and emptied after a
    // successful commit.
    var keyAmount = remember { mutableStateOf("") }
    val context = LocalContext.current
    val isLoading = remember { mutableStateOf(false) }
    // Each element is one history document's field map. Only the snapshot listener fills it.
    val historyList = remember { mutableStateOf(listOf<Map<String, Any>>()) }

    // Add new key details to Admin Stock and store history
    fun addNewKeysToStock(newKeys: Long) {
        // Cleared in the success and failure listeners of the transaction and in the read's failure listener.
        isLoading.value = true
        // This single fixed document holds the running total for the whole stock.
        val adminStockRef = firestore.collection("admin").document("inventory")
        // document() with no id makes a new random id, so each submission creates its own history
        // document.
        val historyRef = firestore.collection("inventory_history").document()

        // First fetch current stock
        adminStockRef.get().addOnSuccessListener { document ->
            firestore.runTransaction { transaction ->
                // Get the current stock value
                val currentStock = if (document.exists()) {
                    // The total is read again inside the transaction, so the sum starts from the
                    // transaction's view of the document. A missing total_stock field counts as 0.
                    transaction.get(adminStockRef).getLong("total_stock") ?: 0L
                } else {
                    // If the earlier read found no document, the count starts at 0. For example,
                    // adding 30 then creates the document with a total of 30.
                    0L
                }

                // Add new keys to the current stock
                val updatedStock = currentStock + newKeys
                // Without a merge option, set replaces the whole document, leaving only
                // total_stock. For example, 120 plus 30 writes 150.
                transaction.set(adminStockRef, mapOf("total_stock" to updatedStock))
                
                // Store history entry
                val historyEntry = hashMapOf(
                    "amount" to newKeys,
                    "previous_stock" to currentStock,
                    "new_stock" to updatedStock,
                    "timestamp" to System.currentTimeMillis()
                )
                // Both writes commit together or not at all, so a history record always matches a
                // stock change. The millisecond timestamp is what the listener sorts by and what
                // the list casts to Long.
                transaction.set(historyRef, historyEntry)
            }.addOnSuccessListener {
                isLoading.value = false
                // Emptying the text also disables the button until a new amount is typed.
                keyAmount.value = ""
                Toast.makeText(context, "Stock Updated & History Saved", Toast.LENGTH_SHORT).show()
            }.addOnFailureListener { e ->
                isLoading.value = false
                // Reports a failed transaction; in that case neither write is applied.
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }.addOnFailureListener { e ->
            isLoading.value = false
            // Reports a failure of the first read; the transaction never starts.
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Runs once per entry into composition; the snapshot listener then keeps historyList in sync
    // with every later write, including the one made by addNewKeysToStock, until the screen leaves.
    DisposableEffect(Unit) {
        // Descending order puts the newest record first in historyList and so at the top of the
        // list.
        val registration = firestore.collection("inventory_history")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                // A failed snapshot keeps the list shown and reports the error.
                if (error != null) return@addSnapshotListener Toast.makeText(context, "Error: ${error.message}", Toast.LENGTH_LONG).show()
                // A document with no data becomes an empty map, and a null snapshot empties the
                // list, which shows the no-history text.
                historyList.value = snapshot?.documents?.map { it.data ?: emptyMap() } ?: emptyList()
            }
        // Removing the registration stops updates once the screen leaves composition.
        onDispose { registration.remove() }
    }

    // UI to accept amount of keys and submit
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Generate Stock", style = MaterialTheme.typography.headlineMedium)
        
        Spacer(modifier = Modifier.height(16.dp))

        // Any text is accepted here; it is checked only on submit.
        OutlinedTextField(
            value = keyAmount.value,
            onValueChange = { keyAmount.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value,
            label = { Text("Enter number of keys") }
        )

        // toLongOrNull rejects text such as "abc", "1.5" or a value beyond Long range, and the > 0
        // check rejects "0" and "-5". Each of these shows the toast. Empty text never gets here
        // because the button is then disabled, but whitespace-only text does and fails the parse.
        Button(
            onClick = {
                val keys = keyAmount.value.toLongOrNull()
                if (keys != null && keys > 0) {
                    addNewKeysToStock(keys)
                } else {
                    Toast.makeText(context, "Please enter a valid number", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = !isLoading.value && keyAmount.value.isNotEmpty()
        ) {
            // While a submission is running, the spinner takes the label's place, and the disabled
            // button blocks double submits.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Text("Add to Inventory")
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Update History", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Divider(modifier = Modifier.padding(vertical = 8.dp))

        // This branch is shown before the first snapshot arrives and whenever the collection is
        // empty.
        if (historyList.value.isEmpty()) {
            Text("No history available", modifier = Modifier.padding(top = 10.dp), color = Color.Gray)
        } else {
            // weight(1f) gives the list the column height left below the header, so it scrolls
            // within the screen.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(historyList.value) { entry ->
                    val formattedDate = remember(entry["timestamp"]) {
                        // The format uses a day number, the abbreviated month name in the device
                        // locale, and a 12-hour clock with an AM/PM marker.
                        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                        // Because remember is keyed on the timestamp, formatting reruns only when
                        // that entry's timestamp changes.
                        sdf.format(Date(entry["timestamp"] as Long))
                    }

                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(formattedDate, style = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column {
                                    Text("Added:", style = MaterialTheme.typography.labelSmall)
                                    // A missing amount field prints as "null Keys", since the
                                    // string template formats whatever the map holds.
                                    Text("${entry["amount"]} Keys", fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    Text("New Total:", style = MaterialTheme.typography.labelSmall)
                                    // This is the total right after this entry's addition, not the
                                    // current stock.
                                    Text("${entry["new_stock"]} Keys", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
