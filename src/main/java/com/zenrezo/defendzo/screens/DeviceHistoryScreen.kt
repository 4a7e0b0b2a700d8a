/*
 * Reads one subcollection under devices/{imei}, sorted by timestamp with the newest first, and
 * shows each document as a card. The caller decides what is shown: rowLines turns a document into
 * display lines or drops it by returning null, title and emptyText fill the bar and the empty
 * state, and an optional onClick makes the cards tappable. The fetch runs once per imei in a
 * LaunchedEffect. Its listeners fill rows and clear isLoading, and together these two values
 * choose between the spinner, the empty text and the list.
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
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A history the device app records under `devices/{imei}/{history}`, newest first. Each row shows
 * the lines [rowLines] gives for its entry (null leaves the entry out) and the entry's time; a tap
 * on a row calls [onClick] when given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceHistoryScreen(
    navController: NavController,
    imei: String,
    title: String,
    history: String,
    emptyText: String,
    rowLines: (DocumentSnapshot) -> List<String>?,
    onClick: ((DocumentSnapshot) -> Unit)? = null
) {
    // Captured during composition so the failure listener can still show a toast after the
    // composable has returned.
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()

    // entry, its lines, timestamp
    var rows by remember { mutableStateOf<List<Triple<DocumentSnapshot, List<String>, Long>>>(emptyList()) }
    // Starts true so emptyText doesn't appear before the first answer.
    var isLoading by remember { mutableStateOf(true) }

    // A blank imei makes no read and ends loading at once, so the screen shows emptyText.
    LaunchedEffect(imei) {
        if (imei.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        // orderBy sorts on the server, and Firestore leaves documents that lack the timestamp
        // field out of such a query.
        db.collection("devices").document(imei).collection(history)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                rows = result.documents.mapNotNull { doc ->
                    val lines = rowLines(doc) ?: return@mapNotNull null
                    // The timestamp is accepted as any Number and widened to Long, so an integer
                    // field works. Any other type, a Firestore Timestamp for example, becomes 0
                    // and formats as the epoch in local time.
                    Triple(doc, lines, (doc.get("timestamp") as? Number)?.toLong() ?: 0L)
                }
                // rowLines runs inside the listener, outside composition. Entries it drops with
                // null never reach rows, and if it drops all of them the empty text shows.
                isLoading = false
            }
            .addOnFailureListener {
                isLoading = false
                Toast.makeText(context, "Failed to load $title: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // Remembered so the formatter is not rebuilt on each recomposition; hh with a gives a 12-hour
    // clock, so 14:05 shows as 02:05 PM.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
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
        } else if (rows.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(emptyText)
            }
        } else {
            LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp)) {
                // Destructures each Triple into the snapshot, its lines and its time in epoch
                // milliseconds.
                items(rows) { (doc, lines, time) ->
                    val tap = if (onClick != null) Modifier.clickable { onClick(doc) } else Modifier
                    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).then(tap)) {
                        Column(Modifier.padding(12.dp)) {
                            // rowLines must return at least one line, because first() has nothing
                            // to take from an empty list; that first line becomes the card's
                            // heading.
                            Text(lines.first(), style = MaterialTheme.typography.titleMedium)
                            lines.drop(1).forEach { Text(it) }
                            Text(dateFormat.format(Date(time)))
                        }
                    }
                }
            }
        }
    }
}
