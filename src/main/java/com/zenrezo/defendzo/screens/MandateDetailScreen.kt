/*
 * Loads one mandate record from the Firestore "mandates" collection by its ID and shows it as a
 * scrollable detail page. MandateDetailScreen holds the fetched record and a loading flag in
 * Compose state. While loading it shows a spinner. Once loaded it derives an equal per-installment
 * amount and builds a QR bitmap from the mandate link. It then hands the record to the small card
 * composables below: identity, terms, a link card with QR and share button, and one row per
 * installment.
 */
package com.zenrezo.defendzo.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MandateDetailScreen(navController: NavController, mandateId: String) {

    val context = LocalContext.current
    // The instance is fetched again on every recomposition; only the read inside LaunchedEffect
    // uses it.
    val db = FirebaseFirestore.getInstance()

    // Stays null until the success listener builds a model, so the composable can tell "not loaded
    // yet" from "loaded".
    var mandate by remember { mutableStateOf<MandateModel?>(null) }
    // Starts true so the first frame draws the spinner before the asynchronous read has answered.
    var loading by remember { mutableStateOf(true) }

    // Fetch document once
    LaunchedEffect(mandateId) {
        // The get() call returns at once; the listeners run later and write into the state above,
        // which triggers recomposition. A document that does not exist still reaches the success
        // path, where each getString yields null, so every field falls back to "" and status to
        // "PENDING".
        db.collection("mandates")
            .document(mandateId)
            .get()
            .addOnSuccessListener { doc ->
                mandate = MandateModel(
                    id = doc.id,
                    name = doc.getString("name") ?: "",
                    mobile = doc.getString("mobile") ?: "",
                    amount = doc.getString("amount") ?: "",
                    tenure = doc.getString("tenure") ?: "",
                    frequency = doc.getString("frequency") ?: "",
                    link = doc.getString("link") ?: "",
                    status = doc.getString("status") ?: "PENDING"
                )
                // Cleared only after mandate is set, so the next recomposition sees a non-null
                // model.
                loading = false
            }
            .addOnFailureListener {
                // On failure mandate stays null, so the screen leaves the spinner and then returns
                // at the null check without drawing anything.
                loading = false
            }
    }

    // The early return skips the EMI, QR and Scaffold code entirely until the fetch finishes.
    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Covers the failure case, where loading is false but no model was built.
    val m = mandate ?: return

    // EMI calculation
    val totalAmount = m.amount.toDoubleOrNull() ?: 0.0
    // A non-numeric or missing tenure counts as 1 installment. "0" or a negative value is parsed
    // as is, giving a zero EMI and an empty schedule.
    val tenureCount = m.tenure.toIntOrNull() ?: 1
    // Example: amount "12000" with tenure "12" gives 1000.0 per installment. A non-numeric amount
    // counts as 0.0.
    val emi = if (tenureCount > 0) totalAmount / tenureCount else 0.0

    // QR generation
    fun generateQR(text: String): Bitmap {
        // This is the bitmap size in pixels. The link card draws it at 200.dp, so it is scaled to
        // fit.
        val size = 400
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        // Each set module in the ZXing bit matrix becomes a black pixel and each unset one a white
        // pixel, one setPixel call per pixel.
        for (x in 0 until size)
            for (y in 0 until size)
                bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        return bmp
    }

    // QR BITMAP
    val qrBitmap = remember(m.link) {
        // Keyed on the link, so the 400×400 encode runs only when the link changes, not on every
        // recomposition. No link means no QR image is shown.
        if (m.link.isNotEmpty()) generateQR(m.link) else null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { MandateDetailTitle(m) },
                navigationIcon = {
                    MandateDetailBackButton(navController)
                }
            )
        }
    ) { padding ->

        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {

            Card(Modifier.fillMaxWidth()) {
                MandateInfoCard(m)
            }

            Spacer(Modifier.height(12.dp))

            Card(Modifier.fillMaxWidth()) {
                MandateDetailsCard(m)
            }

            Spacer(Modifier.height(12.dp))

            Card(Modifier.fillMaxWidth()) {
                MandateLinkCard(m, qrBitmap, context)
            }

            Spacer(Modifier.height(16.dp))
            Text("Payment Schedule", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))

            // Installment list (clickable)
            for (index in 1..tenureCount) {
                // The schedule has one card per installment from 1 to tenureCount, and every card
                // shows the same emi value.
                Card(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable {

                            // Tapping a card only shows a short toast with its number.
                            Toast.makeText(context, "Installment #$index clicked", Toast.LENGTH_SHORT).show()

                        }
                ) {
                    InstallmentContent(index, emi)
                }
            }

        }
    }
}

@Composable
fun MandateDetailTitle(m: MandateModel) {
    // Falls back to a generic title when the name field was missing or empty.
    Text(if (m.name.isNotEmpty()) "Mandate - ${m.name}" else "Mandate Details")
}

@Composable
fun MandateDetailBackButton(navController: NavController) {
    // Pops this screen off the navigation back stack.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
fun MandateInfoCard(m: MandateModel) {
    Column(Modifier.padding(16.dp)) {
        Text(m.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Mobile: ${m.mobile}")
        Text("Status: ${m.status}")
    }
}

@Composable
fun MandateDetailsCard(m: MandateModel) {
    Column(Modifier.padding(16.dp)) {
        Text("Amount: ₹${m.amount}")
        Text("Tenure: ${m.tenure}")
        Text("Frequency: ${m.frequency}")
    }
}

@Composable
fun MandateLinkCard(m: MandateModel, qrBitmap: Bitmap?, context: Context) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Mandate Link", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // ifEmpty shows a placeholder instead of a blank line when the record has no link.
        Text(m.link.ifEmpty { "No link available" }, style = MaterialTheme.typography.bodySmall)
        if (qrBitmap != null) {
            Spacer(Modifier.height(12.dp))
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = "Mandate QR",
                modifier = Modifier.size(200.dp)
            )
        }
        Spacer(Modifier.height(12.dp))
        // The button is disabled when there is no link, so the share text always contains a
        // non-empty link. ACTION_SEND with text/plain lets any app that accepts plain text receive
        // the message.
        Button(
            onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "Hi ${m.name}, please authorise your e-mandate: ${m.link}")
                }
                context.startActivity(intent)
            },
            enabled = m.link.isNotEmpty()
        ) {
            Text("Share Link")
        }
    }
}

@Composable
fun InstallmentContent(index: Int, emi: Double) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text("Installment #$index")
        // String.format uses the default locale, so the decimal separator follows the device
        // setting. Example: 1000.0 becomes "₹1000.00".
        Text("₹${"%.2f".format(emi)}", fontWeight = FontWeight.Bold)
    }
}
