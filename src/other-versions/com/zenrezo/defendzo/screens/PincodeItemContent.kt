package com.zenrezo.defendzo.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.firebase.firestore.FirebaseFirestore

// Renders one pincode mapping; deleting it removes the matching pincode_master document.
class PincodeItemContent(
    private val items: List<Map<String, Any>>,
    private val db: FirebaseFirestore,
    private val context: Context
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Captured here so the delete callback targets this row's mapping.
        val item = items[index]
        // The document id is item["pincode"] stringified; a missing pincode becomes "null" and
        // deletes that id instead. A failed delete is shown in a toast.
        MappingCard(
            mapping = item,
            onDelete = {
                db.collection("pincode_master")
                    .document(item["pincode"].toString())
                    .delete()
                    .addOnSuccessListener(pincodeDeleteSuccess(context))
                    .addOnFailureListener { e -> Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        )
    }
}
