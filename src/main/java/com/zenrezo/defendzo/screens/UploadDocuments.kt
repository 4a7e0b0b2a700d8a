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
    // The scope is tied to this composition, so a launched upload is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val firestore = FirebaseFirestore.getInstance()

    // Picked files and the captured image start as null and stay null until AddCustomerDocuments
    // reports a selection through its callbacks.
    var pdfUri by remember { mutableStateOf<Uri?>(null) }
    var gstUri by remember { mutableStateOf<Uri?>(null) }
    var aadharUri by remember { mutableStateOf<Uri?>(null) }
    var customerImage by remember { mutableStateOf<Bitmap?>(null) }

    // These flags are written only by the status callback from AddCustomerDocuments and are passed
    // on unchanged to the upload task.
    var aadharStatus by remember { mutableStateOf(false) }
    var custImageStatus by remember { mutableStateOf(false) }
    var pdfStatus by remember { mutableStateOf(false) }
    var gstStatus by remember { mutableStateOf(false) }

    // Guards against double submission: the click handler returns early while it is true, and the
    // button is disabled as well.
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

            // The four leading nulls mean no document is preselected when the screen opens.
            AddCustomerDocuments(
                null,
                null,
                null,
                null,
                { pdfUri = it },
                { gstUri = it },
                { aadharUri = it },
                { customerImage = it },
                { aadhar, img, pdf, gst ->
                    aadharStatus = aadhar
                    custImageStatus = img
                    pdfStatus = pdf
                    gstStatus = gst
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
                            context = navController,
                            gstUri = gstUri,
                            aadharUri = aadharUri,
                            customerImage = customerImage,
                            aadharStatus = aadharStatus,
                            custImageStatus = custImageStatus,
                            pdfStatus = pdfStatus,
                            gstStatus = gstStatus,
                            isSubmitting = isSubmitting,
                            pdfUri = pdfUri
                        )
                        isSubmitting = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting
            ) {
                uploadButtonContent(isSubmitting)
            }
        }

        // The overlay is drawn after the Column inside the Box, so it sits on top; its no-op
        // clickable swallows taps so nothing underneath can be pressed while a submit is in
        // flight.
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
    if (isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Upload Documents")
    }
}

/**
 * Uploads each checked document to customers/{imei}/ and writes its URL on customers/{imei}. The
 * files and flags pair up as AddCustomerDocuments reports them: photo (pdfUri, aadharStatus),
 * Aadhar front (gstUri, custImageStatus), Aadhar back (aadharUri, pdfStatus) and signature
 * (customerImage, gstStatus).
 */
suspend fun uploadDocumentsTask(
    imei: String,
    firestore: FirebaseFirestore,
    context: NavController,
    gstUri: Uri?,
    aadharUri: Uri?,
    customerImage: Bitmap?,
    aadharStatus: Boolean,
    custImageStatus: Boolean,
    pdfStatus: Boolean,
    gstStatus: Boolean,
    isSubmitting: Boolean,
    pdfUri: Uri?
) {
    val appContext = context.context
    if (!aadharStatus && !custImageStatus && !pdfStatus && !gstStatus) {
        Toast.makeText(appContext, "Select at least one document", Toast.LENGTH_SHORT).show()
        return
    }

    val updates = mutableMapOf<String, Any?>()
    if (aadharStatus) {
        val url = uploadImageAndGetUrl("customers/$imei/photo.jpg", pdfUri, null)
        if (url.isNotEmpty()) updates["customer_photo_url"] = url
    }
    if (custImageStatus) {
        val url = uploadImageAndGetUrl("customers/$imei/aadhar_front.jpg", gstUri, null)
        if (url.isNotEmpty()) updates["aadhar_front_url"] = url
    }
    if (pdfStatus) {
        val url = uploadImageAndGetUrl("customers/$imei/aadhar_back.jpg", aadharUri, null)
        if (url.isNotEmpty()) updates["aadhar_back_url"] = url
    }
    if (gstStatus) {
        val url = uploadImageAndGetUrl("customers/$imei/signature.jpg", null, customerImage)
        if (url.isNotEmpty()) updates["signature_url"] = url
    }

    if (updates.isEmpty()) {
        Toast.makeText(appContext, "Upload failed", Toast.LENGTH_SHORT).show()
        return
    }

    firestore.collection("customers").document(imei)
        .update(updates)
        .addOnSuccessListener {
            Toast.makeText(appContext, "Documents uploaded", Toast.LENGTH_SHORT).show()
            context.popBackStack()
        }
        .addOnFailureListener { e ->
            Toast.makeText(appContext, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
}
