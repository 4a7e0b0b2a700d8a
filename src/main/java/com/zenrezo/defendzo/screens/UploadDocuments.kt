/*
 * Shows a screen where the user picks customer documents and uploads the checked ones for the
 * device identified by imei. AddCustomerDocuments feeds the chosen files and tick marks into state
 * held by UploadDocumentsScreen. The button snapshots that state and passes it to
 * uploadDocumentsTask, which uploads each checked file, collects the resulting URLs and writes
 * them to the customer's Firestore document. isSubmitting blocks repeat taps and covers the screen
 * until the task returns.
 */
package com.zenrezo.defendzo.screens

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

@Composable
fun UploadDocumentsScreen(
    navController: NavController,
    imei: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val firestore = FirebaseFirestore.getInstance()

    // These values are held with remember, so they survive recomposition but not a configuration
    // change such as rotation.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var aadharFrontUri by remember { mutableStateOf<Uri?>(null) }
    var aadharBackUri by remember { mutableStateOf<Uri?>(null) }
    var signatureBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Only the last callback passed to AddCustomerDocuments sets these flags, always all four at
    // once, so the ticks can differ from which files were picked.
    var photoChecked by remember { mutableStateOf(false) }
    var aadharFrontChecked by remember { mutableStateOf(false) }
    var aadharBackChecked by remember { mutableStateOf(false) }
    var signatureChecked by remember { mutableStateOf(false) }

    var isSubmitting by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Upload Documents", style = MaterialTheme.typography.headlineSmall)

            Spacer(modifier = Modifier.height(16.dp))

            // All four initial values are null, so the picker starts empty. Each later lambda only
            // stores what it receives into this screen's state.
            AddCustomerDocuments(
                null,
                null,
                null,
                null,
                { photoUri = it },
                { aadharFrontUri = it },
                { aadharBackUri = it },
                { signatureBitmap = it },
                { photo, front, back, signature ->
                    photoChecked = photo
                    aadharFrontChecked = front
                    aadharBackChecked = back
                    signatureChecked = signature
                }
            )

            Spacer(modifier = Modifier.height(20.dp))

            Button(
                onClick = {
                    if (isSubmitting) return@Button
                    isSubmitting = true

                    scope.launch {
                        // This receives snapshots of the current state values, including
                        // isSubmitting, which is always true at this point; once the task returns
                        // (refused, failed or sent) the button and the screen are usable again.
                        uploadDocumentsTask(
                            imei = imei,
                            firestore = firestore,
                            navController = navController,
                            aadharFrontUri = aadharFrontUri,
                            aadharBackUri = aadharBackUri,
                            signatureBitmap = signatureBitmap,
                            photoChecked = photoChecked,
                            aadharFrontChecked = aadharFrontChecked,
                            aadharBackChecked = aadharBackChecked,
                            signatureChecked = signatureChecked,
                            isSubmitting = isSubmitting,
                            photoUri = photoUri
                        )
                        // This runs only after uploadDocumentsTask returns, on the scope tied to
                        // this composition.
                        isSubmitting = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting
            ) {
                uploadButtonContent(isSubmitting)
            }
        }

        // The overlay is declared after the Column inside the same Box, so it is drawn on top. Its
        // empty clickable absorbs taps so nothing underneath responds.
        if (isSubmitting) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickable(enabled = true) {}, // disable click
                contentAlignment = Alignment.Center
            ) {
                Card {

                }
            }
        }
    }
}

@Composable
fun uploadButtonContent(isSubmitting: Boolean) {
    // The spinner replaces the label for as long as submitting is true, so the button keeps its
    // place in the layout.
    if (isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Upload Documents")
    }
}

/**
 * Uploads each checked document to customers/{imei}/ and writes its URL on customers/{imei}. The
 * files and flags pair up as AddCustomerDocuments reports them.
 */
suspend fun uploadDocumentsTask(
    imei: String,
    firestore: FirebaseFirestore,
    navController: NavController,
    aadharFrontUri: Uri?,
    aadharBackUri: Uri?,
    signatureBitmap: Bitmap?,
    photoChecked: Boolean,
    aadharFrontChecked: Boolean,
    aadharBackChecked: Boolean,
    signatureChecked: Boolean,
    isSubmitting: Boolean,
    photoUri: Uri?
) {
    // Toasts use the NavController's context rather than a composable local.
    val appContext = navController.context
    // If nothing is ticked, nothing is uploaded and nothing is written.
    if (!photoChecked && !aadharFrontChecked && !aadharBackChecked && !signatureChecked) {
        Toast.makeText(appContext, "Select at least one document", Toast.LENGTH_SHORT).show()
        return
    }

    // Keys are Firestore field names and values are download URLs. Only uploads that return a
    // non-empty URL are added.
    val updates = mutableMapOf<String, Any?>()
    // Each document is uploaded in turn, each waiting for the one before. For example, if the
    // photo and the signature are ticked and only the photo returns a URL, the map holds one
    // entry, customer_photo_url, and the signature is skipped without any message.
    if (photoChecked) {
        val url = uploadImageAndGetUrl("customers/$imei/photo.jpg", photoUri, null)
        if (url.isNotEmpty()) updates["customer_photo_url"] = url
    }
    if (aadharFrontChecked) {
        val url = uploadImageAndGetUrl("customers/$imei/aadhar_front.jpg", aadharFrontUri, null)
        if (url.isNotEmpty()) updates["aadhar_front_url"] = url
    }
    if (aadharBackChecked) {
        val url = uploadImageAndGetUrl("customers/$imei/aadhar_back.jpg", aadharBackUri, null)
        if (url.isNotEmpty()) updates["aadhar_back_url"] = url
    }
    if (signatureChecked) {
        // The signature is the one upload sent as a Bitmap. The other three are sent as Uris with
        // a null bitmap.
        val url = uploadImageAndGetUrl("customers/$imei/signature.jpg", null, signatureBitmap)
        if (url.isNotEmpty()) updates["signature_url"] = url
    }

    // An empty map means every ticked upload came back empty, so no Firestore write is attempted.
    if (updates.isEmpty()) {
        Toast.makeText(appContext, "Upload failed", Toast.LENGTH_SHORT).show()
        return
    }

    // update changes only the listed fields and leaves the document's other fields as they are.
    // Because the listeners are only attached here, the function returns before the write
    // finishes.
    firestore.collection("customers").document(imei)
        .update(updates)
        .addOnSuccessListener {
            Toast.makeText(appContext, "Documents uploaded", Toast.LENGTH_SHORT).show()
            // The screen leaves the back stack only after the write succeeds. On failure, the user
            // stays on the screen and sees the error message.
            navController.popBackStack()
        }
        .addOnFailureListener { e ->
            Toast.makeText(appContext, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
}
