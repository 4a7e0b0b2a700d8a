/*
 * Lets a user pick one distributor and any number of dealers, then writes that distributor's uid
 * into the distributorId field of each chosen dealer in one Firestore batch. Two one-time queries
 * on the users collection, split by role, fill the distributor and dealer lists, and each
 * document's fields are merged with its id under the key uid. Compose state holds the search text,
 * the chosen distributor and the set of chosen dealer uids, and changes to these redraw the
 * filtered list, the counter and the button. The button checks that a distributor and at least one
 * dealer are chosen before it commits, then pops the back stack on success.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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

/**
 * All state lives in remember, so the lists, query and selection survive recomposition but start
 * empty each time the screen enters composition; navController is used only to leave after a
 * successful save.
 */
@Composable
fun AssignDealerScreen(navController : NavController) {
    // The context is captured here because Toasts are shown from button clicks and Firestore
    // callbacks, which run outside composition where LocalContext cannot be read.
    val context = LocalContext.current
    val firestore = FirebaseFirestore.getInstance()
    var searchQuery by remember { mutableStateOf("") }
    var distributorsList by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var allDealersList by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Holds dealer uids rather than whole maps, so a selection stays valid while the search filter
    // hides or shows cards; a Set keeps each uid once however often a card is toggled.
    var selectedDealers by remember { mutableStateOf<Set<String>>(emptySet()) } // Multiple select dealers UIDs
    // An empty string means no distributor is chosen yet; both the name colour and the save check
    // test this value rather than the placeholder name.
    var selectedDistributorId by remember { mutableStateOf("") }
    var selectedDistributorName by remember { mutableStateOf("Select Distributor") }
    // True only between the batch commit and its success or failure callback; it disables the
    // button and swaps its label so a second tap cannot start a parallel batch.
    var isLoading by remember { mutableStateOf(false) }
    var isDropdownExpanded by remember { mutableStateOf(false) }

    // Fetch Data from Firestore
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into composition; the two queries start
        // back to back and finish independently, so either list may fill first and the UI shows
        // whatever has arrived.
        firestore.collection("users")
            .whereEqualTo("role", "distributor")
            .get()
            .addOnSuccessListener { snapshot ->
                distributorsList = snapshot.documents.map { it.data!! + ("uid" to it.id) }
            }

        // Same query shape for dealers; the uid added to each map here is what selectedDealers
        // stores and what the batch later uses as the document id.
        firestore.collection("users")
            .whereEqualTo("role", "dealer")
            .get()
            .addOnSuccessListener { snapshot ->
                allDealersList = snapshot.documents.map { it.data!! + ("uid" to it.id) }
            }
    }

    // Filter Dealers based on search query (name or mobile)
    val filteredDealers = allDealersList.filter {
        // Recomputed on every recomposition. The name match ignores case, while the mobile match
        // is case-sensitive. An empty query keeps every dealer, since any string contains the
        // empty string. Example: the query 98 keeps a dealer whose mobile is 9876543210, whatever
        // the name.
        it["name"].toString().contains(searchQuery, ignoreCase = true) ||
                it["mobile"].toString().contains(searchQuery)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D1117))
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "Manual Dealer Assignment",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Link Dealers to a Distributor",
            color = Color.Gray,
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        // 1. Select Distributor Dropdown
        Text("Target Distributor:", color = Color(0xFF58A6FF), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

        // The Box lets the DropdownMenu anchor under the card; tapping the card only opens the
        // menu, and picking an item or dismissing it closes the menu.
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Card(
                modifier = Modifier.fillMaxWidth().clickable { isDropdownExpanded = true },
                colors = CardDefaults.cardColors(containerColor = Color(0xFF161B22)),
                border = BorderStroke(1.dp, Color(0xFF30363D))
            ) {
                // Grey while no distributor id is set, white once a menu item has set the id and
                // the name together.
                Text(
                    selectedDistributorName,
                    color = if (selectedDistributorId.isEmpty()) Color.Gray else Color.White,
                    modifier = Modifier.padding(16.dp)
                )
            }

            DropdownMenu(
                expanded = isDropdownExpanded,
                onDismissRequest = { isDropdownExpanded = false },
                modifier = Modifier.fillMaxWidth(0.9f).background(Color(0xFF161B22))
            ) {
                // Each item copies both uid and name from the same map, so the shown name and the
                // saved id always come from one distributor document.
                distributorsList.forEach { distributor ->
                    DropdownMenuItem(
                        text = { Text(distributor["name"].toString()) },
                        onClick = {
                            selectedDistributorId = distributor["uid"].toString()
                            selectedDistributorName = distributor["name"].toString()
                            isDropdownExpanded = false
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // 2. Search Bar for Dealers
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = { Text("Search Dealers (Name/Mobile)", color = Color.Gray) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Color(0xFF58A6FF)) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF58A6FF)
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The count covers the whole selection, including dealers hidden by the current search, so
        // it can be larger than the number of checked cards on screen.
        Text(
            "Select Dealers (${selectedDealers.size} selected):",
            color = Color.Gray,
            fontSize = 13.sp
        )

        // 3. Dealers Selection List (Multiple Selection)
        LazyColumn(
            modifier = Modifier
                .weight(1f) // Available space le lega
                .padding(vertical = 8.dp)
        ) {
            items(filteredDealers) { dealer ->
                val dId = dealer["uid"].toString()
                val isSelected = selectedDealers.contains(dId)
                val dealerName = dealer["name"].toString()
                val dealerMobile = dealer["mobile"].toString()
                // Linked to a distributor other than the one currently chosen
                val currentDistributorId = dealer["distributorId"]?.toString() ?: ""
                // A dealer is flagged when it already has a non-empty distributorId that differs
                // from the chosen one. Example: a stored id d1 with d2 selected shows the warning;
                // a stored d2 with d2 selected, or no stored id, does not. Before any distributor
                // is picked, every already-linked dealer is flagged.
                val isAlreadyAssigned = currentDistributorId.isNotEmpty() && currentDistributorId != selectedDistributorId

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // isSelected was read when the card was composed; the toggle builds a
                            // new set instead of mutating the old one, which is what lets
                            // mutableStateOf see the change and recompose.
                            selectedDealers = if (isSelected) {
                                selectedDealers - dId
                            } else {
                                selectedDealers + dId
                            }
                        },
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isSelected) Color(0xFF58A6FF).copy(alpha = 0.15f) else Color(0xFF161B22)
                    ),
                    border = if (isSelected) BorderStroke(1.dp, Color(0xFF58A6FF)) else null
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Display-only: with no onCheckedChange the checkbox does not handle taps
                        // itself, so the card's clickable is the only way to toggle.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = null, // Parent card click handle karega
                            colors = CheckboxDefaults.colors(checkedColor = Color(0xFF58A6FF))
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(text = dealerName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text(text = "Phone: $dealerMobile", color = Color.Gray, fontSize = 11.sp)
                            if (isAlreadyAssigned) {
                                Text(
                                    text = "⚠️ Already Linked (Moving Account)",
                                    color = Color.Yellow,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }

        // 4. Save/Assign Button
        Button(
            onClick = {
                if (selectedDistributorId.isEmpty()) {
                    // Validation runs in order, distributor first and then dealers. Each failure
                    // shows a short toast and returns from the lambda before isLoading is set or
                    // any write is built.
                    Toast.makeText(context, "Pehle Distributor select karein!", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                if (selectedDealers.isEmpty()) {
                    Toast.makeText(context, "Kam se kam ek Dealer chunein!", Toast.LENGTH_SHORT).show()
                    return@Button
                }

                isLoading = true

                // Mass Batch Update for Assignments
                val batch = firestore.batch()

                for (dId in selectedDealers) {
                    // Each chosen uid becomes one update on its users document, and update changes
                    // only the distributorId field, leaving fields such as role as they are.
                    // Because the batch commits atomically, either all chosen dealers get the new
                    // distributor or none do.
                    val dealerRef = firestore.collection("users").document(dId)
                    batch.update(dealerRef, "distributorId", selectedDistributorId)
                }

                batch.commit()
                    .addOnSuccessListener {
                        // On success the selection is cleared and the screen leaves through
                        // popBackStack.
                        isLoading = false
                        selectedDealers = emptySet() // List clear karein
                        Toast.makeText(context, "Dealers Successfully Assigned!", Toast.LENGTH_LONG).show()
                        navController.popBackStack()
                    }
                    .addOnFailureListener {
                        // On failure the selection and the chosen distributor are kept, so tapping
                        // the button again retries the same assignment.
                        isLoading = false
                        Toast.makeText(context, "Assignment Failed!", Toast.LENGTH_SHORT).show()
                    }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(bottom = 8.dp),
            enabled = !isLoading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF238636))
        ) {
            // The label follows isLoading, the same flag that disables the button, so the saving
            // text shows only while a commit is pending.
            Text(if (isLoading) "Saving Changes..." else "Confirm Assignment", fontWeight = FontWeight.Bold)
        }
    }
}
