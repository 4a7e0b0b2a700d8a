/*
 * Shows the customers with an EMI due and lets the user narrow the list by name or mobile number.
 * The full list, the filtered list and the loading flag are handed to loadDueCustomers as
 * MutableState objects, which is why they are not delegated vars. The search field rebuilds
 * filteredDue from dueCustomers on each keystroke. Each visible row is drawn by EMIDueItemContent,
 * which receives the shared coroutine scope, the Firestore instance and the context.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Customers with an EMI due (from `loadDueCustomers`), searchable by name or mobile; each row is
 * an `EMIDueItemContent` with its reminder action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EMICollectionScreen(navController: NavController) {
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()
    val coroutineScope = rememberCoroutineScope()

    // The unfiltered list that every search is applied to.
    val dueCustomers = remember { mutableStateOf<List<EMIDue>>(emptyList()) }
    // Filtering happens only inside onValueChange, so this list is not recomputed when
    // dueCustomers changes; before any typing it holds whatever loadDueCustomers leaves in it.
    val filteredDue = remember { mutableStateOf<List<EMIDue>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val search = remember { mutableStateOf("") }

    // The Unit key makes the load run once while the screen stays in composition.
    LaunchedEffect(Unit) { loadDueCustomers(db, dueCustomers, filteredDue, isLoading) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("EMI Collection") },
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
                value = search.value,
                onValueChange = { query ->
                    search.value = query
                    val q = query.trim()
                    filteredDue.value = dueCustomers.value.filter {
                        // The raw query is stored but the trimmed one filters. An empty query
                        // keeps every row. The name matches case-insensitively and the mobile
                        // number as a plain substring, so "987" matches 9876543210.
                        q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.mobileNumber.contains(q)
                    }
                },
                label = { Text("Search by name or mobile") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Loading is checked first so "No EMI due" doesn't show while the list is still being
            // fetched.
            if (isLoading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (filteredDue.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No EMI due")
                }
            } else {
                // Read once so the item count and the list passed to each row come from the same
                // value.
                val rows = filteredDue.value
                LazyColumn(Modifier.fillMaxSize()) {
                    // Each row gets its index together with the whole list rather than a single
                    // entry.
                    items(rows.size) { index ->
                        EMIDueItemContent(index, rows, coroutineScope, db, context)
                    }
                }
            }
        }
    }
}
