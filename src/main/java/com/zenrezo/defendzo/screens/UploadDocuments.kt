package com.zenrezo.defendzo.screens

import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
                        // isSubmitting, which is always true at this point; nothing in this block
                        // sets it back to false.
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
