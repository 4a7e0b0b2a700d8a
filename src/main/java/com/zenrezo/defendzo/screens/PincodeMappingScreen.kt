/*
 * A Compose screen that links a numeric pincode to a distributor in Firestore and lists and
 * deletes the current links. On entry it fetches distributor users once to fill a dropdown, and it
 * subscribes to the pincode_master collection, whose documents are keyed by pincode. That
 * subscription is the only thing that updates the list, so adds and deletes made here reach the
 * screen through it rather than by local edits. Adding writes the chosen distributor's id and name
 * under the pincode. MappingCard draws each row and passes its delete tap back to the screen,
 * which deletes the document.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked
 * ExperimentalMaterial3Api.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PincodeMappingScreen(navController: NavController) {
    // This is not remembered, but getInstance hands back the default Firestore instance on every
    // recomposition.
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current

    var pincode by remember { mutableStateOf("") }
    // An empty id means no distributor is chosen, and the add button checks this id rather than
    // the displayed name.
    var selectedDistributorId by remember { mutableStateOf("") }
    var selectedDistributorName by remember { mutableStateOf("Select Distributor") }
    // Each entry has the string keys "id" and "name", which the dropdown reads back with casts.
    var distributors by remember { mutableStateOf(listOf<Map<String, Any>>()) }
    // Each entry has "pincode" (the document id), "distId" and "distName", filled by the snapshot
    // listener below.
    var mappings by remember { mutableStateOf(listOf<Map<String, Any>>()) }
    var expanded by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }

    // 1. Fetch Distributors for the Dropdown & Current Mappings
    DisposableEffect(Unit) {
        // This runs once each time the screen enters composition, so a distributor added later
        // shows up only after the screen is opened again. A user without a name is listed as
        // "Unknown".
        db.collection("users").whereEqualTo("role", "distributor").get().addOnSuccessListener { snapshot ->
            distributors = snapshot.documents.map { mapOf("id" to it.id, "name" to (it.getString("name") ?: "Unknown")) }
        }
        // This is a live listener, so adding or deleting a mapping updates the list below without
        // refetching; a null snapshot gives an empty list rather than keeping the old rows. It is
        // removed when the screen leaves.
        val registration = db.collection("pincode_master").addSnapshotListener { value, _ ->
            mappings = value?.documents?.map {
                // Missing fields fall back to an empty id and "Unknown", so a partly written
                // document still yields a row.
                mapOf("pincode" to it.id, "distId" to (it.getString("distributorId") ?: ""), "distName" to (it.getString("distributorName") ?: "Unknown"))
            } ?: emptyList()
        }
        // Removing the listener stops Firestore callbacks from writing to this screen's state
        // after it has left composition.
        onDispose { registration.remove() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("🌎 PINCODE ROUTING", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Text("<", color = Color.White, fontSize = 24.sp) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0D1117))
            )
        },
        containerColor = Color(0xFF0D1117)
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp), horizontalAlignment = Alignment.Start) {

            // --- ADD MAPPING CARD ---
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22)),
                shape = RoundedCornerShape(12.dp)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("MAP NEW ZONE", color = Color.Cyan, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(15.dp))

                    // Pincode Input
                    TextField(
                        value = pincode,
                        // Digits only, so the pincode is always a plain document id.
                        onValueChange = { pincode = it.filter { ch -> ch.isDigit() } },
                        label = { Text("Target Pincode") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = TextFieldDefaults.colors(unfocusedContainerColor = Color.Transparent, focusedContainerColor = Color.Transparent)
                    )

                    // Distributor Dropdown
                    Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                        // The Box anchors the dropdown to this button, so the menu opens at the
                        // button's position.
                        Button(
                            onClick = { expanded = true },
                            modifier = Modifier.fillMaxWidth().height(55.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF222222)),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text(selectedDistributorName, color = Color.White) }

                        // Tapping outside the menu closes it without changing the current
                        // selection.
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            // If the fetch has not finished or found no distributors, the menu
                            // opens with no items.
                            distributors.forEach { dist ->
                                DropdownMenuItem(
                                    text = { Text(dist["name"] as String) },
                                    onClick = {
                                        selectedDistributorId = dist["id"] as String
                                        selectedDistributorName = dist["name"] as String
                                        expanded = false
                                    }
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    // Action Button
                    Button(
                        onClick = {
                            if (pincode.isNotEmpty() && selectedDistributorId.isNotEmpty()) {
                                // This disables the button until the write ends.
                                isLoading = true
                                // If the pincode or the distributor is empty, the click does
                                // nothing and shows no message. Otherwise set() replaces the whole
                                // document at that id. Mapping 560001 to distributor A and then to
                                // B leaves one document pointing at B, not two rows.
                                db.collection("pincode_master").document(pincode).set(
                                    mapOf(
                                        "distributorId" to selectedDistributorId,
                                        "distributorName" to selectedDistributorName
                                    )
                                ).addOnSuccessListener {
                                    // The pincode and the distributor choice are both reset, so the
                                    // next mapping needs a distributor picked again.
                                    isLoading = false
                                    pincode = ""
                                    selectedDistributorId = ""
                                    selectedDistributorName = "Select Distributor"
                                    // The new row is not added here; it appears when the snapshot
                                    // listener gets the write.
                                    Toast.makeText(context, "ZONE SYNCED", Toast.LENGTH_SHORT).show()
                                }.addOnFailureListener { e ->
                                    isLoading = false
                                    // The inputs are kept on failure, so the same mapping can be
                                    // tried again without re-entering it.
                                    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(55.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Cyan),
                        enabled = !isLoading
                    ) {
                        // The label changes only while isLoading is true, which lasts from the
                        // write starting until it succeeds or fails.
                        Text(if (isLoading) "SYNCING..." else "SQUARE GRID MAP", color = Color.Black, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text("Active Mappings", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(12.dp))

            // The list shows whatever the snapshot listener last delivered, in the order its
            // documents came.
            LazyColumn {
                items(mappings) { map ->
                    MappingCard(map) {
                        // The delete runs at once with no confirmation. On success nothing is
                        // changed locally, because the listener drops the row. Only failures are
                        // reported.
                        db.collection("pincode_master").document(map["pincode"] as String).delete()
                            .addOnFailureListener { e -> Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        }
    }
}

/**
 * Shows one mapping using the "pincode" and "distName" keys built by the snapshot listener. The
 * card does not delete anything itself; the ❌ button only calls onDelete.
 */
@Composable
fun MappingCard(map: Map<String, Any>, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22)),
        border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.3f))
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative for accessibility services.
            Icon(Icons.Default.LocationOn, null, tint = Color(0xFF58A6FF))
            Spacer(Modifier.width(12.dp))
            // The weight lets the text take all the spare width, which pushes the delete button to
            // the card's right edge.
            Column(Modifier.weight(1f)) {
                Text("Pincode: ${map["pincode"]}", color = Color.White, fontWeight = FontWeight.Bold)
                Text("Distributor: ${map["distName"]}", color = Color.Gray, fontSize = 12.sp)
            }
            // This is the only tappable part of the card, so a tap elsewhere on the row does
            // nothing.
            IconButton(onClick = onDelete) { Text("❌") }
        }
    }
}
