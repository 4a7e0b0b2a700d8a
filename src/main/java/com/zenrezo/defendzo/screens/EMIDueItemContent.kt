package com.zenrezo.defendzo.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.EMIDueItemContent(
    index: Int,
    items: List<Any?>,
    coroutineScope: CoroutineScope,
    db: FirebaseFirestore,
    context: Context
) {
    val emi = items[index] as EMIDue
    val onRemind = remember(coroutineScope, db, emi, context) {
        { 
            // The paid count is incremented before the reminder is sent, so each tap advances the
            // customer by one instalment.
            coroutineScope.launch {
                db.collection("customers").document(emi.customerId)
                    .update("emi_paid_count", FieldValue.increment(1))
                    .addOnSuccessListener {
                        // The reminder goes out only after the increment succeeds; a failed update
                        // sends nothing.
                        sendWhatsAppReminder(context, emi)
                    }
            }
            // Makes the lambda return Unit rather than the launched Job.
            Unit
        }
    }
    EMIDueItem(emi, onRemind)
}
