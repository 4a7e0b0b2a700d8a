/*
 * Edits the one Firestore document settings/ads as a banner text and link, with a live preview
 * card above the form. The two text states are filled once from a read when the screen first
 * composes, then changed by the fields, drawn by the preview and sent back by the button.
 * isLoading is set on the tap and cleared by either write callback, and it blocks repeat saves in
 * between.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun AdvertiseScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current

    // remember keeps these values across recompositions only, so recreating the composition starts
    // them empty again and reruns the load below.
    var adText by remember { mutableStateOf("") }
    var adLink by remember { mutableStateOf("") }
    // Stays true from the tap until the write reports success or failure, and drives both the
    // button's enabled state and its label.
    var isLoading by remember { mutableStateOf(false) }

    // Fetch current data on load
    LaunchedEffect(Unit) {
        // With the Unit key this read runs once per entry into composition. When it arrives, it
        // overwrites whatever is in the fields at that moment. A missing document leaves both
        // fields empty.
        db.collection("settings").document("ads").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // getString gives null for an absent field, and the elvis turns that into an
                    // empty string so the preview and field always get a non-null value.
                    adText = doc.getString("text") ?: ""
                    adLink = doc.getString("link") ?: ""
                }
            }
    }

    Scaffold(
        topBar = {
            Text("Manage Banners", color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(20.dp))
        },
        containerColor = Color(0xFF0D1117)
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(20.dp).fillMaxSize()) {

            Text("Live Preview", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            // Preview Card
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The preview reads the same state the fields write, so each keystroke
                    // recomposes the card at once.
                    Text(adText, color = Color.White, fontSize = 16.sp)
                    Text(adLink, color = Color.Gray, fontSize = 12.sp)
                }
            }

            OutlinedTextField(
                value = adText,
                onValueChange = { adText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Banner Text") },
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFF58A6FF)
                )
            )

            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = adLink,
                onValueChange = { adLink = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Banner Link") },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFF58A6FF)
                )
            )

            Spacer(Modifier.height(30.dp))

            // set replaces the whole document with these three keys, so any other fields stored
            // under settings/ads are dropped on each save. The timestamp is the device clock in
            // milliseconds as a Long, not a server-assigned time.
            Button(
                onClick = {
                    isLoading = true
                    val data = mapOf(
                        "text" to adText,
                        "link" to adLink,
                        "timestamp" to System.currentTimeMillis()
                    )
                    db.collection("settings").document("ads").set(data).addOnSuccessListener {
                        // Clearing the flag once the write ends, either way, re-enables the
                        // button and restores its label.
                        isLoading = false
                        // context comes from LocalContext at composition and is used here when the
                        // write completes.
                        Toast.makeText(context, "Banners Updated!", Toast.LENGTH_SHORT).show()
                    }.addOnFailureListener { e ->
                        isLoading = false
                        // The exception's message may be null, in which case the toast shows
                        // "Error: null".
                        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(55.dp),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF238636))
            ) {
                // The label follows isLoading, so it reads "Saving..." only while a write is
                // pending.
                Text(if (isLoading) "Saving..." else "Update Banners", color = Color.White)
            }
        }
    }
}
