package com.zenrezo.defendzo.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The signed-in dealer's mandates, searchable by name or mobile; + opens the create form and a
 * tap opens the mandate's detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MandateScreen(navController: NavController) {
    val db = FirebaseFirestore.getInstance()
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    var mandates by remember { mutableStateOf<List<MandateModel>>(emptyList()) }
    var search by remember { mutableStateOf("") }

    DisposableEffect(uid) {
        val reg = db.collection("mandates")
            .whereEqualTo("dealer_id", uid)
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                mandates = snap.documents.mapNotNull { doc ->
                    doc.toObject(MandateModel::class.java)?.copy(id = doc.id)
                }
            }
        onDispose { reg.remove() }
    }

    val shown = mandates.filter {
        search.isBlank() || it.name.contains(search, ignoreCase = true) || it.mobile.contains(search)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mandates") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { navController.navigate("create_mandate") }) {
                Text("+")
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Search by name or mobile") },
                modifier = Modifier.fillMaxWidth()
            )

            if (shown.isEmpty()) {
                Text("No Mandates Found", modifier = Modifier.padding(top = 16.dp))
            }

            LazyColumn {
                items(shown) { m ->
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .clickable { navController.navigate("mandate_detail/${m.id}") }
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(m.name, fontWeight = FontWeight.Bold)
                            Text("Amount: \u20b9${m.amount}")
                            Text("Status: ${m.status}")
                        }
                    }
                }
            }
        }
    }
}
