/*
 * Shows the signed-in customer's EMI summary. The composable looks up the customer record in
 * Firestore by the Firebase Auth uid, keeps it in remembered state, and renders labelled rows once
 * it arrives. InfoRow draws each label and value pair, and calculateEmiDates supplies monthly
 * timestamps from which the next due date is picked by how many EMIs are already paid. Until a
 * query returns at least one match, only a loading text shows, and a failed query shows a toast
 * while the loading text stays.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerDashboard(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val auth = FirebaseAuth.getInstance()
    val currentUser = auth.currentUser
    val uid = currentUser?.uid
    val context = LocalContext.current

    // State to store customer details
    val customer = remember { mutableStateOf<Customer?>(null) }

    // Fetch customer data from Firestore
    LaunchedEffect(uid) {
        // With no signed-in user, no query runs and the screen stays on the loading text. Keying
        // the effect on uid reruns the query if the uid changes.
        uid?.let {
            db.collection("customers")
                .whereEqualTo("uid", it)
                .get()
                .addOnSuccessListener { result ->
                    if (!result.isEmpty) {
                        // Only the first matching document is used, and any others with the same
                        // uid are ignored.
                        val doc = result.documents.first()
                        // Writing the state value triggers recomposition, which switches the
                        // column from the loading text to the detail rows.
                        customer.value = Customer.fromDoc(doc)
                    }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My EMI Details") },
                navigationIcon = {
                    IconButton(onClick = {
                        navController.popBackStack() // Go back to the previous screen
                    }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (customer.value != null) {
                val c = customer.value!!

                InfoRow("Name", c.name)
                InfoRow("Mobile", c.mobileNumber)
                InfoRow("Product", c.productName)
                // The "%.2f" pattern rounds to two decimals, so 12345.5 shows as 12345.50, with
                // the decimal mark set by the default locale.
                InfoRow("Price", "₹${String.format("%.2f", c.productPrice)}")
                InfoRow("Loan Amount", "₹${String.format("%.2f", c.financeAmount)}")
                InfoRow("Down Payment", "₹${String.format("%.2f", c.downPayment)}")
                InfoRow("EMI", "₹${String.format("%.2f", c.emi)} x ${c.tenure} months")

                val emisPaid = c.emiPaid.size
                // For example, a tenure of 12 with 3 entries in emiPaid gives 9 due. More entries
                // than the tenure makes this negative, which falls through to the Status row.
                val emisDue = c.tenure - emisPaid

                InfoRow("EMIs Paid", "$emisPaid / ${c.tenure}")
                if (emisDue > 0) {
                    InfoRow("Due EMIs", "$emisDue remaining")
                } else {
                    InfoRow("Status", "All EMIs Paid")
                }

                // Calculate and display the next due EMI date
                if (emisDue > 0) {
                    // The dates are counted from the current date on each recomposition, not from
                    // any date stored on the customer.
                    val emiDates = calculateEmiDates(c.tenure)
                    if (emisPaid < emiDates.size) {
                        // Index emisPaid selects the first unpaid instalment. With 3 paid,
                        // emiDates[3] is four months after today.
                        val nextDueDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(emiDates[emisPaid]))
                        InfoRow("Next Due", nextDueDate)
                    }
                }


            } else {
                Text("Loading details...", modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}

@Composable
fun InfoRow(label: String, value: String) {
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = MaterialTheme.typography.bodyMedium.fontWeight)
    }
    // A divider follows every row, including the last one.
    Divider(modifier = Modifier.padding(vertical = 8.dp))
}

// Monthly EMI due dates, the first one month from today
private fun calculateEmiDates(tenure: Int): List<Long> {
    val emiDates = mutableListOf<Long>()
    val calendar = Calendar.getInstance() // Start from the current date
    // The first due date is one month after today.
    calendar.add(Calendar.MONTH, 1)

    // A tenure of zero or less gives an empty range and an empty list. Calendar.add clamps the day
    // of month, so a start on Jan 31 gives a date at the end of February, and later dates keep
    // that shorter day.
    for (i in 1..tenure) {
        emiDates.add(calendar.timeInMillis)
        calendar.add(Calendar.MONTH, 1)
    }
    return emiDates
}
