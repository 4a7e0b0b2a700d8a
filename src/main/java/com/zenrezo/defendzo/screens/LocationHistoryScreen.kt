package com.zenrezo.defendzo.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.google.firebase.firestore.DocumentSnapshot

/**
 * The device's recorded locations (`devices/{imei}/location_history`), newest first; a tap opens
 * the point in a maps app.
 */
@Composable
fun LocationHistoryScreen(navController: NavController, imei: String) {
    val context = LocalContext.current
    DeviceHistoryScreen(
        navController, imei, "Location History", "location_history", "No location history",
        rowLines = { doc -> doc.point()?.let { (lat, lng) -> listOf("$lat, $lng") } },
        onClick = { doc ->
            val (lat, lng) = doc.point()!!
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
            } catch (e: Exception) {
                Toast.makeText(context, "No maps app found", Toast.LENGTH_SHORT).show()
            }
        }
    )
}

private fun DocumentSnapshot.point(): Pair<Double, Double>? {
    val lat = (get("latitude") as? Number)?.toDouble() ?: return null
    val lng = (get("longitude") as? Number)?.toDouble() ?: return null
    return lat to lng
}
