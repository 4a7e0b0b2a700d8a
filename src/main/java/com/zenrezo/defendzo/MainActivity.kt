/*
 * Shows the launch screen, schedules background reminders and credits the signed-in user's
 * Firestore account when a Razorpay payment succeeds. onCreate enqueues a 12-hour
 * AutoReminderWorker job, shows SplashScreenContent and runs an update check three seconds later.
 * Two companion values carry the pending purchase into the payment callbacks. A wallet top-up is
 * handled before keys, each is credited with a Firestore increment, and each is reset once its
 * credit succeeds or whenever the payment fails.
 */
package com.zenrezo.defendzo

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zenrezo.defendzo.workers.AutoReminderWorker
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity(), PaymentResultListener {

    /**
     * Companion values live for the whole process, so they outlast this activity instance. The
     * payment callbacks read them to decide what to credit.
     */
    companion object {
        var pendingKeysToAdd: Int = 0
        var pendingWalletTopup: Long = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ✅ 1. Initialize Firebase
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }

        Checkout.preload(applicationContext)

        // ✅ 2. WorkManager Setup
        val workRequest = PeriodicWorkRequestBuilder<AutoReminderWorker>(
            12, TimeUnit.HOURS
        ).build()
        // KEEP leaves an existing job with this name in place, so running onCreate again does not
        // restart the 12-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "auto_reminder_work",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )

        // ✅ 3. UI Set kar do turant
        setContent {
            SplashScreenContent()
        }

        // ✅ 4. Update Check - 3 sec baad
        val activity = this
        // The update check runs on the main thread 3000 ms after onCreate. Any exception it throws
        // is caught here and reported with a toast.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try {
                com.zenrezo.defendzo.utils.UpdateManager.checkAppUpdate(activity)
            } catch (e: Exception) {
                // Update check fail ho toh bhi app chalti rahegi
                e.printStackTrace()
                android.widget.Toast.makeText(activity, "Update check failed", Toast.LENGTH_SHORT).show()
            }
        }, 3000)
    }

    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        val auth = FirebaseAuth.getInstance()
        // With no signed-in user nothing is credited, and the pending amounts are not reset.
        val currentUserId = auth.currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()

        // Amounts are captured before the async reads so later changes don't affect this payment
        val topup = pendingWalletTopup
        // A top-up wins over keys: the early return below skips the key branch, leaving
        // pendingKeysToAdd as it was.
        if (topup > 0) {
            val userRef = db.collection("users").document(currentUserId)
            // The balance update is chained on a successful read of the user document. The read's
            // result itself is not used.
            userRef.get().addOnSuccessListener {
                // An increment, so a balance change made since the read is kept.
                val credit = userRef.update("wallet_balance", FieldValue.increment(topup))

                val walletTxn = hashMapOf(
                    "uid" to currentUserId,
                    "amount" to topup,
                    "type" to "CREDIT",
                    "status" to "SUCCESS",
                    "txn_id" to (razorpayPaymentID ?: ""),
                    "timestamp" to System.currentTimeMillis()
                )
                // The credit is recorded and shown only once the balance update succeeds.
                credit.addOnSuccessListener {
                    // This write is not awaited, so the toast and reset follow even if the log
                    // entry fails.
                    db.collection("wallet_transactions").add(walletTxn)

                    Toast.makeText(this, "₹$topup Added To Wallet", Toast.LENGTH_LONG).show()
                    // Reset only on success, so a failed credit keeps the amount pending.
                    pendingWalletTopup = 0L
                }.addOnFailureListener { e ->
                    Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }.addOnFailureListener { e ->
                Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            return
        }

        if (pendingKeysToAdd > 0) {
            val userDocRef = db.collection("users").document(currentUserId)
            // Captured now because pendingKeysToAdd may change before the read finishes. For
            // example, 5 pending keys give amountToShow = 5L for both the increment and the log.
            val amountToShow = pendingKeysToAdd.toLong()

            userDocRef.get().addOnSuccessListener { doc ->
                val dealerName = doc.getString("name") ?: "Online User"
                // The batch applies the key increment and the history entry together, so neither
                // lands without the other.
                val batch = db.batch()

                batch.update(userDocRef, "available_keys",
                    com.google.firebase.firestore.FieldValue.increment(amountToShow))

                val logRef = db.collection("transfer_history").document()
                val logData = hashMapOf(
                    "dealerName" to dealerName,
                    "amount" to amountToShow,
                    "timestamp" to System.currentTimeMillis(),
                    "transferredByRole" to "online_payment",
                    "transferredToRole" to "dealer",
                    "toId" to currentUserId,
                    "fromId" to "razorpay",
                    "paymentId" to (razorpayPaymentID ?: "")
                )
                batch.set(logRef, logData)

                // On failure pendingKeysToAdd is not reset.
                batch.commit()
                    .addOnSuccessListener {
                        Toast.makeText(this, "⚡ $amountToShow Keys Added!", Toast.LENGTH_LONG).show()
                        pendingKeysToAdd = 0
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }.addOnFailureListener { e ->
                Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Any payment error discards both pending amounts, so a later success credits nothing until
     * new values are set.
     */
    override fun onPaymentError(errorCode: Int, response: String?) {
        Toast.makeText(this, "❌ Payment Failed", Toast.LENGTH_LONG).show()
        pendingKeysToAdd = 0
        pendingWalletTopup = 0L
    }
}
