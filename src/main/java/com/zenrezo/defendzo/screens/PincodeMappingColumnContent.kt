/*
 * Renders a form that maps a six-digit pincode to a distributor, saves that mapping in Firestore,
 * then points every dealer in that pincode at the same distributor. All form state sits in
 * MutableState holders passed into the constructor, so the caller owns it and sees each change
 * made here. Content lays out the title, pincode field, distributor selector and submit button.
 * Submitting chains three async steps in order: write the pincode_master document, query dealers
 * with that pincode, then batch-update them. isLoading goes true before the first write and back
 * to false on each outcome, so the button stays disabled meanwhile.
 */
package com.zenrezo.defendzo.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

/**
 * The context is used only to show toasts; every other constructor value is state shared with the
 * caller, read and written from the UI and the Firestore callbacks.
 */
class PincodeMappingColumnContent(
    private val context: Context,
    private val firestore: FirebaseFirestore,
    private val pincode: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val selectedDistributorName: MutableState<String>,
    private val distributors: MutableState<List<Map<String, Any>>>,
    private val selectedDistributorId: MutableState<String>,
    private val isLoading: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PincodeMappingSectionTitle()
            Spacer(modifier = Modifier.height(12.dp))
            PincodeInputField(pincode = pincode)
            Spacer(modifier = Modifier.height(12.dp))
            DistributorSelectorField(
                expanded = expanded,
                selectedDistributorName = selectedDistributorName,
                distributors = distributors,
                selectedDistributorId = selectedDistributorId
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The bound reference lets the button run onSubmit, which reads this instance's state
            // holders.
            PincodeMappingSubmitButton(isLoading = isLoading, onSubmit = ::onSubmit)
        }
    }

    private fun onSubmit() {
        // The field caps input at six characters, so this passes only for exactly six digits;
        // "56000" fails and shows the toast without touching isLoading. The distributor id must
        // also be set.
        if (pincode.value.length >= 6 && selectedDistributorId.value.isNotEmpty()) {
            isLoading.value = true

            // The pincode and distributor are taken now, so edits made while the writes run do
            // not change which dealers are reassigned, nor to whom.
            val pin = pincode.value
            val distributorId = selectedDistributorId.value
            // The name is stored next to the id so the mapping document carries the display name
            // too.
            val data = mapOf(
                "distributorId" to distributorId,
                "distributorName" to selectedDistributorName.value
            )

            // The pincode is the document id, and set replaces any existing document, so remapping
            // a pincode overwrites its earlier distributor.
            firestore.collection("pincode_master")
                .document(pin)
                .set(data)
                .addOnSuccessListener {
                    // Runs only after the mapping write succeeds, so dealers are never reassigned
                    // for an unsaved mapping.
                    firestore.collection("users")
                        .whereEqualTo("role", "dealer")
                        .whereEqualTo("pincode", pin)
                        .get()
                        .addOnSuccessListener { snapshot ->
                            onDealersFound(snapshot, distributorId)
                        }
                        .addOnFailureListener {
                            // The mapping is already saved here, but no dealer changes and the
                            // pincode stays in the field.
                            isLoading.value = false
                            Toast.makeText(context, "Error finding dealers", Toast.LENGTH_SHORT).show()
                        }
                }
                .addOnFailureListener {
                    // Nothing was written, and the inputs are kept so the user can submit again.
                    isLoading.value = false
                    Toast.makeText(context, "Failed to save mapping", Toast.LENGTH_SHORT).show()
                }
        } else {
            Toast.makeText(context, "Fill all details", Toast.LENGTH_SHORT).show()
        }
    }

    @Composable
    private fun PincodeMappingSectionTitle() {
        Text(
            "Add New Mapping",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }

    @Composable
    private fun PincodeInputField(pincode: MutableState<String>) {
        OutlinedTextField(
            value = pincode.value,
            onValueChange = {
                // Digits only, so the pincode is always a plain document id.
                if (it.length <= 6) pincode.value = it.filter { ch -> ch.isDigit() }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { PincodeMappingFieldLabel() },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFF58A6FF)
            )
        )
    }

    @Composable
    private fun PincodeMappingFieldLabel() {
        Text("Enter Pincode (e.g. 560001)")
    }

    @Composable
    private fun DistributorSelectorField(
        expanded: MutableState<Boolean>,
        selectedDistributorName: MutableState<String>,
        distributors: MutableState<List<Map<String, Any>>>,
        selectedDistributorId: MutableState<String>
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            OutlinedButton(
                onClick = { expanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)
            ) {
                DistributorButtonContent(selectedDistributorName)
            }

            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.background(Color(0xFF161B22))
            ) {
                DistributorMenuItems(
                    distributors = distributors,
                    selectedDistributorId = selectedDistributorId,
                    selectedDistributorName = selectedDistributorName,
                    expanded = expanded
                )
            }
        }
    }

    @Composable
    private fun DistributorButtonContent(selectedDistributorName: MutableState<String>) {
    }

    @Composable
    private fun DistributorMenuItems(
        distributors: MutableState<List<Map<String, Any>>>,
        selectedDistributorId: MutableState<String>,
        selectedDistributorName: MutableState<String>,
        expanded: MutableState<Boolean>
    ) {
    }

    @Composable
    private fun PincodeMappingSubmitButton(
        isLoading: MutableState<Boolean>,
        onSubmit: () -> Unit
    ) {
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF238636))
        ) {
            ButtonLabelContent(isLoading = isLoading)
        }
    }

    @Composable
    private fun ButtonLabelContent(isLoading: MutableState<Boolean>) {
    }

    // Reassigns every dealer found in the mapped pincode to the selected distributor.
    private fun onDealersFound(snapshot: QuerySnapshot, distributorId: String) {
        // Only the mapping was written; the pincode is cleared for the next entry while the
        // distributor choice stays.
        if (snapshot.isEmpty) {
            isLoading.value = false
            pincode.value = ""
            Toast.makeText(context, "Mapping saved! (No dealers in this area)", Toast.LENGTH_SHORT).show()
        } else {
            // A Firestore batch commits all its updates together or none of them.
            val batch = firestore.batch()
            for (doc in snapshot.documents) {
                // The reference is built from each result's id in the users collection.
                val dealerRef = firestore.collection("users").document(doc.id)
                // The distributor chosen at submit time, the one the mapping was saved with.
                batch.update(dealerRef, "distributorId", distributorId)
            }

            batch.commit()
                .addOnSuccessListener {
                    isLoading.value = false
                    // Only the pincode is reset, so the same distributor can be mapped to another
                    // pincode straight away.
                    pincode.value = ""
                    Toast.makeText(context, "Mapping saved & Dealers updated!", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener {
                    // Because the batch is all-or-nothing, no dealer changed, yet the mapping
                    // stays saved and the pincode stays in the field.
                    isLoading.value = false
                    Toast.makeText(context, "Dealer update failed", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
