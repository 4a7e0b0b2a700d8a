/*
 * Queries the customers collection once for documents whose dealer_Id equals the signed-in uid and
 * maps them through DealerCustomer.fromDoc into remembered state. That list is filtered in memory
 * on each recomposition as the search text changes. The body then shows one of three states: a
 * spinner while loading, a "No customers found" message for an empty result, or a LazyColumn of
 * cards that navigate to customer_detail with the customer's id.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zenrezo.defendzo.model.Customer as DealerCustomer

/**
 * The signed-in dealer's customers (`customers` with `dealer_Id` == uid), searchable by name or
 * mobile; a tap opens the customer's detail page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerListScreen(navController: NavController) {
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()
    // Null when nobody is signed in; the effect below then stops loading and asks for a new login
    // instead of querying.
    val uid = FirebaseAuth.getInstance().currentUser?.uid

    var customers by remember { mutableStateOf<List<DealerCustomer>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on uid, so the query runs on first composition and again only if the uid changes. A
    // failed query leaves the list empty, which then shows as no customers found alongside the
    // error toast.
    LaunchedEffect(uid) {
        if (uid == null) {
            isLoading = false
            Toast.makeText(context, "Please login again", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        // The field name is matched exactly as dealer_Id, with that capitalisation; documents
        // storing the uid under another key are not returned.
        db.collection("customers")
            .whereEqualTo("dealer_Id", uid)
            .get()
            .addOnSuccessListener { result ->
                customers = result.documents.map { DealerCustomer.fromDoc(it) }
                isLoading = false
            }
            .addOnFailureListener {
                isLoading = false
                Toast.makeText(context, "Failed to load customers: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // Search text is trimmed before matching. For example, " ram " matches "Ram Kumar" by name
    // ignoring case, and "98" matches any mobile containing those digits; a blank search keeps
    // everyone.
    val filtered = customers.filter {
        search.isBlank() || it.name.contains(search.trim(), ignoreCase = true) ||
            it.mobileNumber.contains(search.trim())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Customers") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Search by name or mobile") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Both the spinner and the empty message fill the space under the search field, so the
            // field stays usable in every state.
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (filtered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No customers found")
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // No key is given, so items are tracked by position as the filter narrows or
                    // widens the list.
                    items(filtered) { customer ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .clickable { navController.navigate("customer_detail/${customer.id}") }
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(customer.name, style = MaterialTheme.typography.titleMedium)
                                Text("Mobile: ${customer.mobileNumber}")
                                // Shows imei1 when it is set, falling back to the customer's id
                                // when imei1 is empty.
                                Text("IMEI: ${customer.imei1.ifEmpty { customer.id }}")
                                Text("Status: ${customer.status}")
                            }
                        }
                    }
                }
            }
        }
    }
}
