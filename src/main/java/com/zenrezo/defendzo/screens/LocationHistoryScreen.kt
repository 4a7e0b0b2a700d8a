package com.zenrezo.defendzo.screens

import android.content.Intent
import android.net.Uri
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
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The device's recorded locations (`devices/{imei}/location_history`), newest first; a tap opens
 * the point in a maps app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationHistoryScreen(navController: NavController, imei: String) {
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()

    // latitude, longitude, timestamp
    var points by remember { mutableStateOf<List<Triple<Double, Double, Long>>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    LaunchedEffect(imei) {
        if (imei.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        db.collection("devices").document(imei).collection("location_history")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                points = result.documents.mapNotNull { doc ->
                    val lat = (doc.get("latitude") as? Number)?.toDouble() ?: return@mapNotNull null
                    val lng = (doc.get("longitude") as? Number)?.toDouble() ?: return@mapNotNull null
                    Triple(lat, lng, (doc.get("timestamp") as? Number)?.toLong() ?: 0L)
                }
                isLoading = false
            }
            .addOnFailureListener {
                isLoading = false
                Toast.makeText(context, "Failed to load locations: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Location History") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (points.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No location history")
            }
        } else {
            LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp)) {
                items(points) { (lat, lng, time) ->
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .clickable {
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
                                } catch (e: Exception) {
                                    Toast.makeText(context, "No maps app found", Toast.LENGTH_SHORT).show()
                                }
                            }
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("$lat, $lng", style = MaterialTheme.typography.titleMedium)
                            Text(dateFormat.format(Date(time)))
                        }
                    }
                }
            }
        }
    }
}
