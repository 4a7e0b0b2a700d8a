/*
 * Builds a dealer's report screen. One Firestore query fetches every customer document whose
 * dealer_Id equals the signed-in user's uid. Its success listener sums loan fields and EMI entries
 * into local variables, then writes them into remembered state values. Those writes recompose the
 * layout, which shows the eight totals as pairs of ReportCard tiles. Only the success path writes
 * the state, so until it runs every tile shows zero.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun DealerReportsScreen() {
    val db = FirebaseFirestore.getInstance()
    // orEmpty turns a missing user into a non-null uid, so the query below still runs and needs no
    // null check.
    val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()

    // remember keeps these holders across recompositions. Each is written once by the success
    // listener, and that write recomposes the tiles that read it.
    val totalCustomers = remember { mutableStateOf(0) }
    val totalAmount = remember { mutableStateOf(0.0) }
    val totalDown = remember { mutableStateOf(0.0) }
    val totalFinance = remember { mutableStateOf(0.0) }
    val totalProcessing = remember { mutableStateOf(0.0) }
    val totalCollectedEmi = remember { mutableStateOf(0.0) }
    val totalPendingEmi = remember { mutableStateOf(0.0) }
    val totalInvestment = remember { mutableStateOf(0.0) }

    // Keyed on Unit, the effect starts the query once when the screen enters composition, not on
    // every recomposition. get() returns a Task, so the effect body ends at once and the listener
    // fires later.
    LaunchedEffect(Unit) {
        db.collection("customers")
            .whereEqualTo("dealer_Id", uid)
            .get()
            .addOnSuccessListener { result ->

                totalCustomers.value = result.size()

                // Totals build up in locals across all documents so that each state value is
                // written only once, after the loop.
                var amt = 0.0
                var down = 0.0
                var fin = 0.0
                var proc = 0.0
                var collected = 0.0
                var pending = 0.0
                var investment = 0.0

                // Each numeric field is read as text, so a string or a number counts by its value
                // and anything else, or a missing field, counts as 0.
                for (doc in result) {

                    // amount
                    amt += doc.get("total_amount")?.toString()?.toDoubleOrNull() ?: 0.0
                    down += doc.get("down_payment")?.toString()?.toDoubleOrNull() ?: 0.0
                    fin += doc.get("finance_amount")?.toString()?.toDoubleOrNull() ?: 0.0
                    proc += doc.get("processing_fee")?.toString()?.toDoubleOrNull() ?: 0.0

                    // Dealer Investment = sum of product prices
                    val price = doc.get("product_price")?.toString()?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    investment += price

                    // EMI Calculations
                    val emiList = doc.get("emi_list") as? List<Map<String, Any>> ?: emptyList()

                    emiList.forEach { emi ->
                        val status = emi["status"]?.toString().orEmpty()
                        val amount = emi["total_due"]?.toString()?.toDoubleOrNull() ?: 0.0

                        // The match ignores case, so "paid" and "PAID" count as collected. Any
                        // other status, including a missing one, counts as pending. For example,
                        // two entries of 1000, one "Paid" and one "Due", give collected 1000.0 and
                        // pending 1000.0.
                        if (status.equals("Paid", true)) {
                            collected += amount
                        } else {
                            pending += amount
                        }
                    }
                }

                totalAmount.value = amt
                totalDown.value = down
                totalFinance.value = fin
                totalProcessing.value = proc
                totalCollectedEmi.value = collected
                totalPendingEmi.value = pending
                totalInvestment.value = investment
            }
    }

    Column(Modifier.padding(16.dp).fillMaxSize()) {
        Text("Dealer Reports", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        // Row 1: Customers | Total Investment
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            ReportCard("Customers", totalCustomers.value.toString(), Modifier.weight(1f))
            // "₹%.2f" prints two decimals with no digit grouping, so 125000.0 shows as ₹125000.00.
            // The decimal mark follows the device's default locale.
            ReportCard("Total Investment", "₹%.2f".format(totalInvestment.value), Modifier.weight(1f))
        }

        Spacer(Modifier.height(10.dp))

        // Row 2: Processing Fee | Total Amount
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            ReportCard("Processing Fee", "₹%.2f".format(totalProcessing.value), Modifier.weight(1f))
            ReportCard("Total Amount", "₹%.2f".format(totalAmount.value), Modifier.weight(1f))
        }

        Spacer(Modifier.height(10.dp))

        // Row 3: Down Payment | Finance
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            ReportCard("Down Payment", "₹%.2f".format(totalDown.value), Modifier.weight(1f))
            ReportCard("Finance", "₹%.2f".format(totalFinance.value), Modifier.weight(1f))
        }

        Spacer(Modifier.height(10.dp))

        //  Row 4: Collected EMI | Outstanding EMI
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            ReportCard("Collected EMI", "₹%.2f".format(totalCollectedEmi.value), Modifier.weight(1f))
            ReportCard("Outstanding EMI", "₹%.2f".format(totalPendingEmi.value), Modifier.weight(1f))
        }
    }
}

/**
 * Stacks a title above a value inside a Card. The caller's modifier carries weight(1f), so two
 * cards in a Row split its width equally, with the 10.dp gap between them. The container colour
 * defaults to the theme's primaryContainer.
 */
@Composable
fun ReportCard(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    container: Color = MaterialTheme.colorScheme.primaryContainer
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = container)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(6.dp))
            Text(value, style = MaterialTheme.typography.titleMedium)
        }
    }
}
