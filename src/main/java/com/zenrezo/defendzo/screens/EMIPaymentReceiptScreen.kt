/*
 * Loads one payment receipt document, shows its fields on a card and offers to send the same text
 * through WhatsApp. A LaunchedEffect keyed on receiptId reads emi_receipts/{receiptId} and builds
 * an EMIPaymentReceipt field by field, with defaults for anything absent. The isLoading flag and
 * the nullable receipt then choose between a spinner, a not-found message and the card. The
 * display lines are built once per recomposition and used both for the card and for the shared
 * text, so what is shown matches what is sent.
 */
package com.zenrezo.defendzo.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
 * Shows the receipt `emi_receipts/{receiptId}` written by "Mark Paid", with WhatsApp sharing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EMIPaymentReceiptScreen(navController: NavController, receiptId: String) {
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()

    // Stays null after a blank id, a missing document or a failed read, and all three cases end on
    // "Receipt not found".
    var receipt by remember { mutableStateOf<EMIPaymentReceipt?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    LaunchedEffect(receiptId) {
        // A blank id makes no read.
        if (receiptId.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        db.collection("emi_receipts").document(receiptId).get()
            .addOnSuccessListener { doc ->
                // Built field by field: whole numbers come back as Long, decimals as Double.
                if (doc.exists()) {
                    // Missing strings become empty, a missing transactionId falls back to the
                    // document id, and a missing or non-numeric number becomes zero.
                    receipt = EMIPaymentReceipt(
                        customerName = doc.getString("customerName") ?: "",
                        mobileNumber = doc.getString("mobileNumber") ?: "",
                        emiAmount = (doc.get("emiAmount") as? Number)?.toDouble() ?: 0.0,
                        paymentDate = (doc.get("paymentDate") as? Number)?.toLong() ?: 0L,
                        transactionId = doc.getString("transactionId") ?: doc.id,
                        totalLoan = (doc.get("totalLoan") as? Number)?.toDouble() ?: 0.0,
                        remainingEmi = (doc.get("remainingEmi") as? Number)?.toInt() ?: 0
                    )
                }
                // Cleared even when the document doesn't exist, which leaves receipt null and
                // shows the not-found text.
                isLoading = false
            }
            .addOnFailureListener {
                isLoading = false
                Toast.makeText(context, "Failed to load receipt: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("EMI Receipt") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        val r = receipt
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (r == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Receipt not found")
            }
        } else {
            // paymentDate is read as epoch milliseconds; a missing value of 0 formats as the epoch
            // in the device's time zone.
            val date = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()).format(Date(r.paymentDate))
            // Amounts are formatted with Locale.US so the decimal separator is always a dot;
            // 1500.0 prints as ₹1500.00 whatever the device locale.
            val lines = listOf(
                "Customer: ${r.customerName}",
                "Mobile: ${r.mobileNumber}",
                "EMI Amount: ₹${String.format(Locale.US, "%.2f", r.emiAmount)}",
                "Payment Date: $date",
                "Transaction ID: ${r.transactionId}",
                "Total Loan: ₹${String.format(Locale.US, "%.2f", r.totalLoan)}",
                "Remaining EMIs: ${r.remainingEmi}"
            )
            Column(Modifier.padding(padding).padding(16.dp)) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("EMI Payment Receipt", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(8.dp))
                        lines.forEach { Text(it) }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        val text = "EMI Payment Receipt\n" + lines.joinToString("\n")
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // The phone is the stored mobile number with 91 prepended. The text is
                            // URL-encoded so its newlines and the rupee sign survive inside the
                            // query string.
                            data = Uri.parse("https://api.whatsapp.com/send?phone=91${r.mobileNumber}&text=${Uri.encode(text)}")
                        }
                        try {
                            // startActivity throws when nothing can handle the view intent, and
                            // the catch turns any such exception into a toast.
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(context, "WhatsApp not available", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Share") }
                // Done only pops this screen, the same as the back arrow.
                OutlinedButton(onClick = { navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Done")
                }
            }
        }
    }
}
