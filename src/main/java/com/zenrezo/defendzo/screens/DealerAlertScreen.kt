/*
 * Lets an admin read, edit and save one alert stored in Firestore at settings/dealer_alert, made
 * of a message and an on/off flag. On first composition the screen fetches that document once into
 * Compose state. The text field and switch then change only that local state. The button writes
 * the full state back with a timestamp and stays disabled until the write ends. AdminTopBar draws
 * the dark top bar, and its back arrow is wired to popping the navigation back stack.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

@Composable
fun DealerAlertScreen(navController: NavController) {
    // Called on every recomposition; getInstance hands back the app's default Firestore instance
    // each time, so no new connection is made per frame.
    val firestore = FirebaseFirestore.getInstance()
    val context = LocalContext.current

    // These values persist across recompositions but not across configuration changes, because
    // they use remember and not rememberSaveable. Until the load finishes, the screen shows an
    // empty message and the switch on.
    var message by remember { mutableStateOf("") }
    var isActive by remember { mutableStateOf(true) }
    var isLoading by remember { mutableStateOf(false) }

    // Load current alert status
    LaunchedEffect(Unit) {
        // Only a success listener is attached, so if the read fails the field and switch keep
        // their starting values.
        firestore.collection("settings").document("dealer_alert")
            .get()
            .addOnSuccessListener { doc ->
                message = doc.getString("message") ?: ""
                // A missing field or document falls back to false, unlike the starting value of
                // true. For example, if the document does not exist yet, the switch flips from on
                // to off once the load returns.
                isActive = doc.getBoolean("active") ?: false
            }
    }

    // The Scaffold's padding is applied before the extra 20.dp, so the content clears the top bar
    // first and is then inset.
    Scaffold(
        topBar = { AdminTopBar(title = "Dealer Alert System", onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFF0D1117)
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(20.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "This message will appear on every Dealer's Dashboard.",
                color = Color.Gray,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(20.dp))

            // The fixed 150.dp height leaves room for a multi-line message. Every keystroke
            // updates message, and nothing is saved until the button is pressed.
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.fillMaxWidth().height(150.dp),
                label = { Text("Alert Message") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFFE57373)
                )
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Show Alert to Dealers", color = Color.White)
                // Toggling only changes local state. The stored flag changes only after the next
                // successful save.
                Switch(checked = isActive, onCheckedChange = { isActive = it })
            }

            // isLoading is cleared when the write ends, so a failed write can be sent again.
            Button(
                onClick = {
                    isLoading = true
                    val data = mapOf(
                        "message" to message,
                        "active" to isActive,
                        "timestamp" to System.currentTimeMillis()
                    )
                    firestore.collection("settings").document("dealer_alert")
                        .set(data)
                        .addOnSuccessListener {
                            // Both listeners clear isLoading, so the button comes back whichever
                            // way the write ends.
                            isLoading = false
                            Toast.makeText(context, "Alert Broadcasted!", Toast.LENGTH_SHORT).show()
                        }
                        .addOnFailureListener { e ->
                            isLoading = false
                            // Shows the exception's own message. If it has none, the toast reads
                            // "Error: null".
                            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                },
                modifier = Modifier.fillMaxWidth().height(55.dp),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isActive) Color(0xFFB91C1C) else Color.Gray
                )
            ) {
                // The description is null because the text beside the icon already states the
                // button's purpose.
                Icon(Icons.Default.NotificationsActive, null)
                Spacer(modifier = Modifier.width(8.dp))
                // The label follows isLoading, so it reads "Sending..." exactly while the button
                // is disabled.
                Text(if (isLoading) "Sending..." else "Update Alert Status", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The opt-in is needed because Material 3's TopAppBar is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, color = Color.White, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // onBack is handed to the caller unchanged, so this bar does not decide what going
                // back means.
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0D1117))
    )
}
