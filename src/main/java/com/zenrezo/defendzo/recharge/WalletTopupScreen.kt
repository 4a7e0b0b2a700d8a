/*
 * Takes a whole-rupee amount and opens a Razorpay Checkout for it over the hosting Activity. On a
 * valid amount, the click stores it in MainActivity.pendingWalletTopup first and only then opens
 * Checkout. The amount is therefore already recorded when the payment result reaches MainActivity.
 * Razorpay receives the amount in paise.
 */
package com.zenrezo.defendzo.recharge

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.razorpay.Checkout
import com.zenrezo.defendzo.MainActivity
import org.json.JSONObject

/**
 * Wallet top-up: records the amount in MainActivity.pendingWalletTopup and opens Razorpay
 * Checkout; MainActivity.onPaymentSuccess credits the wallet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletTopupScreen(navController: NavController) {
    val context = LocalContext.current
    // Checkout.open needs an Activity, so the composition's context is cast to one.
    val activity = context as Activity

    // The text is kept as typed; nothing is filtered until Pay is pressed.
    var amount by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Wallet Topup") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                label = { Text("Amount (\u20b9)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(20.dp))
            // The trimmed text is parsed as a Long. "12" gives 12. "12.5", "abc" and blank all
            // give null, which becomes 0 and is rejected along with negatives.
            Button(
                onClick = {
                    val value = amount.trim().toLongOrNull() ?: 0L
                    if (value <= 0) {
                        Toast.makeText(context, "Enter a valid amount", Toast.LENGTH_SHORT).show()
                    } else {
                        // The amount is stored before Checkout opens so the payment callback can
                        // read it.
                        MainActivity.pendingWalletTopup = value
                        startWalletPayment(activity, value)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Pay") }
        }
    }
}

/**
 * Builds Checkout's options and opens the payment sheet over activity. An exception while building
 * or opening is only printed, and the user gets no message.
 */
private fun startWalletPayment(activity: Activity, amount: Long) {
    val checkout = Checkout()
    checkout.setKeyID("YOUR_RAZORPAY_KEY_ID")

    try {
        val options = JSONObject()
        options.put("name", "Defendzo")
        options.put("description", "Wallet Topup \u20b9$amount")
        options.put("currency", "INR")
        // Razorpay takes the smallest currency unit, so ₹250 is sent as 25000 paise.
        options.put("amount", amount * 100)
        options.put("theme.color", "#3689e8")

        checkout.open(activity, options)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
