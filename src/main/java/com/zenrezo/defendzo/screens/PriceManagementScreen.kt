/*
 * Loads the single Firestore document settings/pricing into three editable text fields and writes
 * the edited values back with a timestamp. The load runs once, in the background, when the screen
 * enters composition. Saving sets isLoading, which disables every field and the button and shows a
 * spinner until Firestore reports success or failure. The values are kept and stored as raw
 * strings, so input such as "৪৯৯ ৳" is saved exactly as typed.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun PriceManagementScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current

    // Each value starts empty and keeps whatever the user types, because it is held in remembered
    // state across recompositions.
    var price by remember { mutableStateOf("") }
    var buyTarget by remember { mutableStateOf("") }
    var freeBonus by remember { mutableStateOf("") }
    // Only the save path sets this flag, so the fields stay editable while the initial load is
    // still pending.
    var isLoading by remember { mutableStateOf(false) } // লোডিং স্টেট

    // ১. ডাটাবেস থেকে বর্তমান ডাটা লোড করা
    LaunchedEffect(Unit) {
        // A Unit key means this runs once per entry into composition. A missing document leaves
        // the fields empty, and a failed read has no listener, so nothing is shown. A result that
        // arrives after the user has started typing replaces those edits.
        db.collection("settings").document("pricing").get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    // A missing field becomes an empty string, so the save check later rejects it
                    // until the user fills it in.
                    price = document.getString("price") ?: ""
                    buyTarget = document.getString("buy_target") ?: ""
                    freeBonus = document.getString("free_bonus") ?: ""
                }
            }
    }

    Column(modifier = Modifier.padding(20.dp)) {
        Text("Pricing & Offers", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(20.dp))

        OutlinedTextField(
            value = price,
            onValueChange = { price = it },
            label = { Text("App Price (e.g. ৪৯৯ ৳)") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Both fields take weight 1f, so they split the width left after the 10dp spacer equally.
        Row(horizontalArrangement = Arrangement.Start, modifier = Modifier) {
            OutlinedTextField(
                value = buyTarget,
                onValueChange = { buyTarget = it },
                label = { Text("Buy When") },
                modifier = Modifier.weight(1f),
                enabled = !isLoading
            )
            Spacer(modifier = Modifier.width(10.dp))
            OutlinedTextField(
                value = freeBonus,
                onValueChange = { freeBonus = it },
                label = { Text("Get Free") },
                modifier = Modifier.weight(1f),
                enabled = !isLoading
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // ২. সেভ বাটন
        Button(
            onClick = {
                // ফাঁকা ঘর রিজেক্ট করা হবে
                if (price.isEmpty() || buyTarget.isEmpty() || freeBonus.isEmpty()) {
                    Toast.makeText(context, "All fields are required", Toast.LENGTH_SHORT).show()
                    // This returns only from the onClick lambda, so isLoading is never set and no
                    // write is sent.
                    return@Button // এখানেই থেমে যাবে, সেভ হবে না
                }

                isLoading = true // বোতাম ঘুরতে থাকবে

                val updates = mapOf(
                    "price" to price,
                    "buy_target" to buyTarget,
                    "free_bonus" to freeBonus,
                    "last_updated" to System.currentTimeMillis()
                )

                db.collection("settings").document("pricing").set(updates)
                    .addOnSuccessListener {
                        // Both listeners clear the flag, so the button becomes usable again
                        // whether the write succeeds or fails.
                        isLoading = false
                        Toast.makeText(context, "Pricing Updated Successfully", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener {
                        isLoading = false
                        Toast.makeText(context, "Error: ${it.message}", Toast.LENGTH_SHORT).show()
                    }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        ) {
            // The spinner replaces the label while saving, and the disabled button blocks a second
            // write.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Save & Apply Settings")
            }
        }
    }
}
