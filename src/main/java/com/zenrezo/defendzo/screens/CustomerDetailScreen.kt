/*
 * Loads one Firestore customer document once per customerId into two pieces of state: the raw
 * field map for the header card and a normalised list of EMI maps. Display values are derived on
 * each recomposition, with entries built as EmiEntry objects from those maps. markPaid edits the
 * maps rather than the entries, so the array it writes keeps every stored key. A successful
 * payment commits the customer update and the receipt in one batch, then updates local state and
 * opens the receipt route. Loading and saving flags drive the spinner, the not-found text and the
 * button state.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One customer (`customers/{customerId}`, the id being the IMEI) with its `emi_list`; "Mark Paid"
 * settles the first unpaid entry in cash and writes an `emi_receipts` document.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerDetailScreen(navController: NavController, customerId: String) {
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()

    // Stays null when the document is missing (doc.data is null then), when the load fails or when
    // customerId is blank; each of these cases ends on the not-found message.
    var fields by remember { mutableStateOf<Map<String, Any>?>(null) }
    var emiMaps by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }

    LaunchedEffect(customerId) {
        if (customerId.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        db.collection("customers").document(customerId).get()
            .addOnSuccessListener { doc ->
                fields = doc.data
                // Anything that is not a list becomes an empty schedule, non-map items are dropped
                // and keys are turned into strings. Because entries is mapped from emiMaps, an
                // index in one is the same entry in the other.
                emiMaps = (doc.get("emi_list") as? List<*>).orEmpty().mapNotNull { item ->
                    (item as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
                }
                isLoading = false
            }
            .addOnFailureListener {
                isLoading = false
                Toast.makeText(context, "Failed to load customer: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // Missing keys and null values both read as an empty string, so the header never shows "null".
    fun text(key: String): String = fields?.get(key)?.toString().orEmpty()
    val entries = emiMaps.map { m ->
        fun entryText(k: String) = m[k]?.toString().orEmpty()
        // The seven keys are passed by position, so their order here must follow EmiEntry's
        // constructor.
        EmiEntry(entryText("emi_date"), entryText("emi_amount"), entryText("payment_date"), entryText("mode"), entryText("status"), entryText("penalty_amount"), entryText("total_due"))
    }

    fun markPaid() {
        // Compares exactly with "Paid", so "paid" or an empty status counts as unpaid. With
        // entries Paid, Pending, Pending, the index is 1.
        val index = entries.indexOfFirst { it.status != "Paid" }
        if (index < 0) {
            Toast.makeText(context, "All EMIs are paid", Toast.LENGTH_SHORT).show()
            return
        }
        isSaving = true
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
        // Adding one map to another keeps the entry's other keys and overwrites only status,
        // payment_date and mode. The payment date is a dd/MM/yyyy string in the default locale.
        val newList = emiMaps.mapIndexed { i, m ->
            if (i == index) m + mapOf("status" to "Paid", "payment_date" to today, "mode" to "Cash") else m
        }
        val receiptRef = db.collection("emi_receipts").document()
        // emiAmount and totalLoan are parsed from the stored strings and fall back to 0.0.
        // remainingEmi counts the updated list, so in the Paid, Pending, Pending example it is 1.
        val receipt = mapOf(
            "customerName" to text("name"),
            "mobileNumber" to text("mobile_number"),
            "emiAmount" to (entries[index].emi_amount.toDoubleOrNull() ?: 0.0),
            "paymentDate" to System.currentTimeMillis(),
            "transactionId" to receiptRef.id,
            "totalLoan" to (text("finance_amount").toDoubleOrNull() ?: 0.0),
            "remainingEmi" to newList.count { it["status"]?.toString() != "Paid" }
        )
        // A batch applies both writes together or not at all, so a receipt is not stored without
        // the matching schedule change.
        val batch = db.batch()
        // The whole emi_list array is replaced with this screen's copy, which is built from what
        // was loaded on entry.
        batch.update(db.collection("customers").document(customerId), "emi_list", newList)
        batch.set(receiptRef, receipt)
        batch.commit()
            .addOnSuccessListener {
                // Local state changes only after the commit succeeds; on failure the schedule on
                // screen stays as loaded.
                emiMaps = newList
                isSaving = false
                navController.navigate("emi_receipt/${receiptRef.id}")
            }
            .addOnFailureListener {
                isSaving = false
                Toast.makeText(context, "Payment failed: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Customer Details") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        if (isLoading) {
            // Shows a spinner until the load listener or the blank-id check clears isLoading.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        if (fields == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Customer not found")
            }
            return@Scaffold
        }
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(text("name"), style = MaterialTheme.typography.titleLarge)
                    Text("Mobile: ${text("mobile_number")}")
                    Text("IMEI: $customerId")
                    // Product falls back from product_name to brand, and from product_model to
                    // model, when the first key is missing or empty.
                    Text("Product: ${text("product_name").ifEmpty { text("brand") }} ${text("product_model").ifEmpty { text("model") }}")
                    Text("Price: ₹${text("product_price")}")
                    Text("Down Payment: ₹${text("down_payment")}")
                    Text("Finance Amount: ₹${text("finance_amount")}")
                    Text("EMI: ₹${text("emi")} × ${text("tenure")} months")
                    Text("Status: ${text("status")}")
                }
            }
            Spacer(Modifier.height(12.dp))
            // Disabled while a batch is pending, so a second tap cannot settle the next entry
            // before the first commit returns.
            Button(onClick = { markPaid() }, enabled = !isSaving, modifier = Modifier.fillMaxWidth()) {
                Text(if (isSaving) "Saving..." else "Mark Paid")
            }
            OutlinedButton(onClick = { navController.navigate("upload_documents/$customerId") }, modifier = Modifier.fillMaxWidth()) {
                Text("Upload Documents")
            }
            OutlinedButton(onClick = { navController.navigate("location_history/$customerId") }, modifier = Modifier.fillMaxWidth()) {
                Text("Location History")
            }
            OutlinedButton(onClick = { navController.navigate("sim_history/$customerId") }, modifier = Modifier.fillMaxWidth()) {
                Text("SIM History")
            }
            Spacer(Modifier.height(12.dp))
            Text("EMI Schedule", style = MaterialTheme.typography.titleMedium)
            if (entries.isEmpty()) Text("No EMI schedule")
            entries.forEachIndexed { i, e ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("EMI ${i + 1}: ${e.emi_date}  ₹${e.emi_amount}")
                        Text("Status: ${e.status}")
                        // Payment date and mode appear only for entries whose status is exactly
                        // "Paid".
                        if (e.status == "Paid") Text("Paid on ${e.payment_date} (${e.mode})")
                    }
                }
            }
        }
    }
}
