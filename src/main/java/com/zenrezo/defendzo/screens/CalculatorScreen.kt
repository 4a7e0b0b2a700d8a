/*
 * Keeps two text inputs and six result strings in remembered MutableState holders. Every keystroke
 * in either input sanitises the text, clears all six results and calls computeFinance with all
 * eight holders. The result card then reads the holders on recomposition, showing "-" for any that
 * stayed empty and a rupee-prefixed value otherwise. There is no button to press, so the card
 * reflects the latest input.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * EMI calculator: price and tenure drive the add-customer `computeFinance`, whose results are
 * shown read-only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalculatorScreen(navController: NavController) {
    // Held as MutableState objects rather than delegated vars because the holders themselves are
    // handed to computeFinance, which sets the result values.
    val price = remember { mutableStateOf("") }
    val tenure = remember { mutableStateOf("") }
    val processingFee = remember { mutableStateOf("") }
    val totalAmount = remember { mutableStateOf("") }
    val downPayment = remember { mutableStateOf("") }
    val financeAmount = remember { mutableStateOf("") }
    val emi = remember { mutableStateOf("") }
    val financerAmount = remember { mutableStateOf("") }
    // Holds only the six outputs, not the inputs, so clearing them in recalculate leaves the
    // user's typing intact.
    val results = listOf(processingFee, totalAmount, downPayment, financeAmount, emi, financerAmount)

    fun recalculate() {
        // Inputs computeFinance rejects (blank price, tenure outside 1-12) show no stale figures.
        results.forEach { it.value = "" }
        computeFinance(price, tenure, processingFee, totalAmount, downPayment, financeAmount, emi, financerAmount)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("EMI Calculator") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            OutlinedTextField(
                value = price.value,
                onValueChange = { v ->
                    price.value = v.filter { it.isDigit() || it == '.' }
                    recalculate()
                },
                label = { Text("Product Price") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = tenure.value,
                onValueChange = { v ->
                    tenure.value = v.filter { it.isDigit() }.take(2)
                    recalculate()
                },
                label = { Text("Tenure (1-12 months)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // Labels and values are paired fresh on each recomposition from the holders'
                    // current values, so the card's row order is fixed here and does not depend on
                    // the order of the results list.
                    listOf(
                        "Processing Fee" to processingFee.value,
                        "Total Amount" to totalAmount.value,
                        "Down Payment" to downPayment.value,
                        "Finance Amount" to financeAmount.value,
                        "EMI" to emi.value,
                        "Financer Amount" to financerAmount.value
                    ).forEach { (label, value) ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(label)
                            // An empty string means there is no result for the current input and
                            // is shown as a dash. Any other value is shown exactly as stored,
                            // after a rupee sign, with no further formatting.
                            Text(if (value.isEmpty()) "-" else "₹$value", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
