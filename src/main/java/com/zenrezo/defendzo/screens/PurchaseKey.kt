/*
 * Shows a fixed set of key bundles as tappable cards and starts a Razorpay checkout for the tapped
 * bundle. PurchaseKeyScreen builds the bundle list and one click handler per card, PowerKeyCard
 * draws one bundle, and startPayment builds the checkout options and opens the payment sheet.
 * Before checkout opens, the bundle's total key count is written to the static
 * MainActivity.pendingKeysToAdd, so that field holds the most recently tapped bundle's total even
 * if the checkout never opens.
 */
package com.zenrezo.defendzo.screens

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zenrezo.defendzo.MainActivity
import com.razorpay.Checkout
import org.json.JSONObject

@Composable
fun PurchaseKeyScreen(navController: NavController) {
    val context = LocalContext.current
    // The screen must be hosted directly by an Activity, because Razorpay's checkout needs one;
    // with any other Context this cast throws ClassCastException.
    val activity = context as Activity

    // Every field is a numeric string, and perKey is the price divided by the total keys, rounded:
    // 600 / (3 + 1) = 150 and 10000 / (50 + 60) ≈ 90.9, shown as 91.
    val offerList = listOf(
        OfferItem("3", "1", "600", "150", Color(0xFFFFC107)),
        OfferItem("10", "6", "2000", "125", Color(0xFF2196F3)),
        OfferItem("25", "25", "5000", "100", Color(0xFF4CAF50)),
        OfferItem("50", "60", "10000", "91", Color(0xFF9C27B0)),
    )

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        content = { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .padding(16.dp)
            ) {
                Text(
                    "\u26a1 Purchase Power Keys",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(modifier = Modifier.height(20.dp))

                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(offerList) { offer ->
                        val onClick = remember(offer, activity) {
                            {
                                // For the first bundle, "3" + "1" becomes 4 keys; a non-numeric
                                // string here would throw NumberFormatException on tap.
                                val totalKeys = offer.buyCount.toInt() + offer.getCount.toInt()
                                MainActivity.pendingKeysToAdd = totalKeys
                                startPayment(activity, offer)
                            }
                        }

                        PowerKeyCard(offer = offer, onClick = onClick)
                    }
                }

            }
        }
    )
}

@Composable
fun PowerKeyCard(offer: OfferItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // Only the display strings are used here, so the card shows exactly the text
                // stored in the OfferItem.
                Text("Buy ${offer.buyCount} & Get ${offer.getCount} FREE", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Per Key: \u20b9${offer.perKey}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Text("\u20b9${offer.price}", color = offer.accentColor, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

// -------------------------------------------
// Razorpay start payment method
// -------------------------------------------

fun startPayment(activity: Activity, offer: OfferItem) {
    // Each tap creates a fresh Checkout, so no state carries over between payments.
    val checkout = Checkout()
    checkout.setKeyID("YOUR_RAZORPAY_KEY_ID")

    // Only failures inside this block are caught, such as a non-numeric price; setKeyID above runs
    // outside it.
    try {
        val options = JSONObject()
        options.put("name", "Defendzo")
        options.put(
            "description",
            "Recharge ${offer.buyCount}+${offer.getCount} Keys"
        )
        options.put("currency", "INR")
        // Razorpay expects the amount in paise, so a price of "600" rupees is sent as 60000.
        options.put("amount", offer.price.toInt() * 100)
        options.put("theme.color", "#3689e8")

        checkout.open(activity, options)
    } catch (e: Exception) {
        // A failed checkout is only logged, and pendingKeysToAdd keeps the value set before this
        // call.
        e.printStackTrace()
    }
}
