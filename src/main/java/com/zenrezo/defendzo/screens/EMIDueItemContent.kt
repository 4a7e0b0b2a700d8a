/*
 * Renders one entry of a lazy list of dues as a card, and wires its Remind button to open a
 * WhatsApp chat. EMIDueItemContent takes the list element at the given index as an EMIDue and
 * builds a remembered click callback. It passes both to EMIDueItem, which lays out the customer's
 * name, number, amount, optional date and pending count. On click, the callback launches
 * sendWhatsAppReminder in the supplied coroutine scope, and that function starts an activity for a
 * prefilled message link.
 */
package com.zenrezo.defendzo.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LazyItemScope.EMIDueItemContent(
    index: Int,
    items: List<Any?>,
    coroutineScope: CoroutineScope,
    db: FirebaseFirestore,
    context: Context
) {
    // Every element the list hands here must be an EMIDue, or the cast throws ClassCastException.
    val emi = items[index] as EMIDue
    // A new lambda is built only when one of these four keys changes, so recomposing the same item
    // reuses it.
    val onRemind = remember(coroutineScope, db, emi, context) {
        { 
            // A reminder records no payment: the paid count is left as it is.
            coroutineScope.launch {
                sendWhatsAppReminder(context, emi)
            }
            // Makes the lambda a () -> Unit, as EMIDueItem requires, instead of returning the
            // launched Job.
            Unit
        }
    }
    EMIDueItem(emi, onRemind)
}

@Composable
fun EMIDueItem(emi: EMIDue, onRemind: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column all width the button leaves over.
            Column(modifier = Modifier.weight(1f)) {
                Text(emi.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(emi.mobileNumber, color = Color.Gray, fontSize = 13.sp)
                // Formats with two decimals in the default locale, e.g. 1250.5 shows as "Due:
                // ₹1250.50".
                Text("Due: ₹${"%.2f".format(emi.dueAmount)}", fontSize = 14.sp)
                // The zero default hides the date row.
                if (emi.dueDate > 0L) {
                    // dueDate is read as epoch milliseconds and shown in the device's time zone.
                    Text(
                        "Date: ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(emi.dueDate))}",
                        color = Color.Gray,
                        fontSize = 13.sp
                    )
                }
                Text("Pending EMIs: ${emi.totalDue}", color = Color.Gray, fontSize = 13.sp)
            }
            Button(onClick = onRemind) { Text("Remind") }
        }
    }
}

/**
 * Opens WhatsApp with a reminder to the customer's number (India code 91), as AddDealerScreen
 * shares its welcome message.
 */
fun sendWhatsAppReminder(context: Context, emi: EMIDue) {
    val text = "Dear ${emi.name}, your EMI of ₹${"%.2f".format(emi.dueAmount)} is due. Please pay on time. - Defendzo"
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // Encoding keeps spaces and the rupee sign from breaking the query string.
        data = Uri.parse("https://api.whatsapp.com/send?phone=91${emi.mobileNumber}&text=${Uri.encode(text)}")
        // Starting an activity from a non-Activity context needs a new task.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
