/*
 * Fetches every user document whose role is dealer once, keeps the list in memory and filters it
 * by the typed search text on each recomposition. The query runs in a LaunchedEffect keyed on
 * Unit. Its success listener converts the documents with User.fromDoc and clears the loading flag,
 * and the failure listener also clears the flag, which leaves an empty list. Filtering is local,
 * so typing never starts another read. Each card navigates to a dealer_detail route built from
 * that dealer's id.
 */
package com.zenrezo.defendzo.screens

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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.zenrezo.defendzo.model.User

/**
 * Lists every user whose role is "dealer", filtered by name; a tap opens dealer_detail/{uid}.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DealerListScreen(navController: NavController) {
    // Holds the full result of the role query; the search never shrinks this list, only the
    // derived shown list.
    var dealers by remember { mutableStateOf<List<User>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    // Starts true so the spinner, not the empty message, shows before the first answer.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit so the query is not repeated when search text changes and the screen
    // recomposes.
    LaunchedEffect(Unit) {
        FirebaseFirestore.getInstance().collection("users")
            .whereEqualTo("role", "dealer")
            .get()
            .addOnSuccessListener { snap ->
                dealers = snap.documents.map { User.fromDoc(it) }
                // Cleared in both the success and the failure listener, so the spinner gives way
                // either to results or to the empty message.
                isLoading = false
            }
            .addOnFailureListener { isLoading = false }
    }

    // Recomputed on every recomposition. The search is trimmed and matched case-insensitively as a
    // substring, so " ram " matches "Ramesh", and an empty search matches every dealer because
    // contains("") is true.
    val shown = dealers.filter { it.name.contains(search.trim(), ignoreCase = true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dealers") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp).fillMaxSize()) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Search by name") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Order matters: shown is also empty while loading, so checking isLoading first keeps
            // "No Dealers Found" from appearing during the fetch.
            when {
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                shown.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No Dealers Found", color = Color.Gray)
                }
                else -> LazyColumn {
                    // Each card navigates with the id of the filtered dealer it displays, not with
                    // its position in the full list.
                    items(shown) { dealer ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .clickable { navController.navigate("dealer_detail/${dealer.id}") }
                        ) {
                            Column(Modifier.padding(16.dp)) {
                                Text(dealer.name, fontWeight = FontWeight.Bold)
                                Text(dealer.email, color = Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    }
}
