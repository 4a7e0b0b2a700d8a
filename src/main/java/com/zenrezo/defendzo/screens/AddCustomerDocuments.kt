/*
 * A Compose screen that gathers a customer photo, both sides of an Aadhar card and a drawn
 * signature. Each image row starts either a camera capture (permission, then a cache file, then
 * capture) or a gallery pick. Both routes pass the image to a free-form UCrop step and then
 * re-encode the cropped result as a JPEG in the cache, before storing it in the row's state,
 * ticking its checkbox and reporting the uri. The shared docType string is set by the tapped
 * button before any launcher runs and is read only when the crop returns, so it decides which row
 * gets the result. Checkbox changes reach the caller together through onSelectionChanged, and
 * signature strokes come from a SignaturePad view held in state.
 */
package com.zenrezo.defendzo.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.github.gcacace.signaturepad.views.SignaturePad
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream

/**
 * Finished image uris reach the caller through the per-document callbacks, and the four checkbox
 * flags arrive together through onSelectionChanged; previews and checkboxes are driven by the
 * state declared below.
 */
@Composable
fun AddCustomerDocuments(
    photoUri: Uri? = null,
    aadharFrontUri: Uri? = null,
    aadharBackUri: Uri? = null,
    signatureBitmap: Bitmap? = null,

    onPhotoCaptured: (Uri) -> Unit,
    onAadharFrontSelected: (Uri) -> Unit,
    onAadharBackSelected: (Uri) -> Unit,
    onSignatureCaptured: (Bitmap?) -> Unit,

    onSelectionChanged: (Boolean, Boolean, Boolean, Boolean) -> Unit
) {

    val context = LocalContext.current
    // Empty until a camera or gallery button is tapped; it records which row a captured or picked
    // image belongs to, and is saved so it outlives the process while the camera or crop is open.
    var docType by rememberSaveable { mutableStateOf("") }

    // Previews start null, so each row's checkbox stays disabled until a crop finishes; unlike
    // docType and cameraUri, these live in plain remember rather than saved state.
    var photoUriState by remember { mutableStateOf<Uri?>(null) }
    var frontUriState by remember { mutableStateOf<Uri?>(null) }
    var backUriState by remember { mutableStateOf<Uri?>(null) }

    // A row's flag is set to true when its crop succeeds, and the user can untick it afterwards.
    var photoChecked by remember { mutableStateOf(false) }
    var frontChecked by remember { mutableStateOf(false) }
    var backChecked by remember { mutableStateOf(false) }
    var signChecked by remember { mutableStateOf(false) }

    // Kept in saved state so the TakePicture callback can find the file it captured to and pass
    // it to the crop step.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Set once by the AndroidView factory so the Clear button and the signature checkbox can reach
    // the view.
    var signaturePad by remember { mutableStateOf<SignaturePad?>(null) }

    // The effect restarts whenever any flag changes, so the caller always gets the full set of
    // four; on first composition it reports all four as false.
    LaunchedEffect(photoChecked, frontChecked, backChecked, signChecked) {
        onSelectionChanged(photoChecked, frontChecked, backChecked, signChecked)
    }

    // Shared by the camera and gallery routes: both end here with the cropped image.
    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {

            // If the result intent carries no crop output, the result is dropped and no row
            // changes.
            val originalUri = UCrop.getOutput(it.data!!) ?: return@rememberLauncherForActivityResult
            // Writes a new compressed file in the cache; the cropped file is left in place.
            val finalUri = compressImage(context, originalUri) ?: return@rememberLauncherForActivityResult

            // The keys match those set by the row buttons; an empty or unknown docType matches no
            // branch, so the image is discarded.
            when (docType) {
                "photo" -> {
                    photoUriState = finalUri
                    photoChecked = true
                    onPhotoCaptured(finalUri)
                }
                "front" -> {
                    frontUriState = finalUri
                    frontChecked = true
                    onAadharFrontSelected(finalUri)
                }
                "back" -> {
                    backUriState = finalUri
                    backChecked = true
                    onAadharBackSelected(finalUri)
                }
            }
        }
    }

    // Camera flow: permission, then a file in the app's cache, then capture, then crop, then
    // compress. A failed or cancelled capture stops the chain and deletes its file.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && cameraUri != null) {
            // The crop reads straight from the FileProvider uri the camera wrote to.
            startCrop(context, cropLauncher, cameraUri!!)
        } else {
            // Deleting through the content resolver removes the empty or partial cache file behind
            // the FileProvider uri.
            cameraUri?.let { context.contentResolver.delete(it, null, null) }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        if (it) {

            // The capture goes to a file in the app's own cache, which the camera app may write
            // only through the FileProvider uri; the timestamp keeps repeated captures apart.
            val file = File(context.cacheDir, "camera/IMG_${System.currentTimeMillis()}.jpg")
            // Creates the camera subfolder on first use; later calls find it already present.
            file.parentFile?.mkdirs()
            // The authority must match a FileProvider declared for the app that covers this cache
            // path, or getUriForFile throws IllegalArgumentException.
            cameraUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

            cameraUri?.let { takePictureLauncher.launch(it) }
        } else {
            // Denial only shows a toast; docType keeps its value until the next button tap
            // overwrites it.
            Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // GetContent yields null when the user backs out, and nothing happens; a picked uri goes to
    // the crop without being copied first.
    val contentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            startCrop(context, cropLauncher, it)
        }
    }

    Column(modifier = Modifier.padding(12.dp)) {

        // Each row's camera and gallery actions set docType before launching, because the crop
        // callback uses it to route the result.
        DocumentRow(
            label = "Customer Photo",
            uri = photoUriState,
            checked = photoChecked,
            onCheckChange = { photoChecked = it },
            onCamera = {
                docType = "photo"
                openCamera(context, permissionLauncher)
            },
            onGallery = {
                docType = "photo"
                contentLauncher.launch("image/*")
            }
        )

        DocumentRow(
            label = "Aadhar Front",
            uri = frontUriState,
            checked = frontChecked,
            onCheckChange = { frontChecked = it },
            onCamera = {
                docType = "front"
                openCamera(context, permissionLauncher)
            },
            onGallery = {
                docType = "front"
                contentLauncher.launch("image/*")
            }
        )

        DocumentRow(
            label = "Aadhar Back",
            uri = backUriState,
            checked = backChecked,
            onCheckChange = { backChecked = it },
            onCamera = {
                docType = "back"
                openCamera(context, permissionLauncher)
            },
            onGallery = {
                docType = "back"
                contentLauncher.launch("image/*")
            }
        )

        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Enabled only when the pad exists and holds strokes; a null pad makes the
                // comparison false, so the box is disabled.
                Checkbox(
                    checked = signChecked,
                    onCheckedChange = { signChecked = it },
                    enabled = signaturePad?.isEmpty == false
                )
                Text("Signature")

                Spacer(Modifier.weight(1f))

                // Clearing fires the pad's onClear listener, which unticks the box and reports a
                // null signature.
                TextButton(onClick = { signaturePad?.clear() }) {
                    Text("Clear")
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(Color.White)
                    .border(1.dp, Color.Gray)
            ) {
                // The factory runs once, and there is no update block, so the pad keeps its own
                // strokes across recompositions.
                AndroidView(factory = { ctx ->
                    SignaturePad(ctx, null).apply {
                        signaturePad = this
                        setBackgroundColor(android.graphics.Color.WHITE)
                        setPenColor(android.graphics.Color.BLACK)
                        setOnSignedListener(object : SignaturePad.OnSignedListener {
                            override fun onStartSigning() {}
                            override fun onSigned() {
                                // this@apply is the pad, so signatureBitmap here is the pad's
                                // current drawing, not the composable's parameter of the same
                                // name.
                                onSignatureCaptured(this@apply.signatureBitmap)
                            }

                            override fun onClear() {
                                // An empty pad cannot count as selected, so the flag is reset
                                // along with the bitmap.
                                signChecked = false
                                onSignatureCaptured(null)
                            }
                        })
                    }
                })
            }
        }
    }
}

/**
 * One document line: a checkbox, a 70 dp preview square, and the label above a camera button and
 * an optional gallery button.
 */
@Composable
fun DocumentRow(
    label: String,
    uri: Uri?,
    checked: Boolean,
    onCheckChange: (Boolean) -> Unit,
    onCamera: () -> Unit,
    onGallery: (() -> Unit)? = null,
    showGallery: Boolean = true
) {
    Row(verticalAlignment = Alignment.CenterVertically) {

        // A row can be ticked only once it has an image to show.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckChange,
            enabled = uri != null
        )

        Box(
            modifier = Modifier
                .size(70.dp)
                .border(1.dp, Color.Gray)
        ) {
            if (uri != null) {
                // Coil loads the uri asynchronously and crops it to fill the square preview.
                AsyncImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(Icons.Default.Image, null)
            }
        }

        Spacer(Modifier.width(10.dp))

        Column {
            Text(text = label)
            Row {

                IconButton(onClick = onCamera) {
                    Icon(Icons.Default.CameraAlt, contentDescription = "Camera")
                }

                // The gallery button needs both the flag and a callback; every row in this screen
                // passes a callback and keeps the default flag, so all three show it.
                if (showGallery && onGallery != null) {
                    IconButton(onClick = onGallery) {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = "Gallery")
                    }
                }
            }
        }
    }
}

/**
 * Decodes the whole image with no scaling and re-encodes it as JPEG at quality 70 of 100, so pixel
 * dimensions stay the same and only the encoding shrinks the file. The timestamped name keeps each
 * result in a separate file.
 */
private fun compressImage(context: Context, uri: Uri): Uri? {

    val inputStream = context.contentResolver.openInputStream(uri)
    val bitmap = BitmapFactory.decodeStream(inputStream)

    inputStream?.close()

    val file = File(context.cacheDir, "compressed_${System.currentTimeMillis()}.jpg")

    val outputStream = FileOutputStream(file)

    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)

    outputStream.flush()
    outputStream.close()

    // A plain file uri is enough here because the result is used only inside the app, by Coil and
    // the caller's callbacks.
    return Uri.fromFile(file)
}

/**
 * Builds a UCrop intent whose output goes to a new timestamped file in the cache, then starts it
 * through the given launcher.
 */
private fun startCrop(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uri: Uri
) {

    val destinationUri = Uri.fromFile(
        File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
    )

    val cropIntent = UCrop.of(uri, destinationUri)
        .withAspectRatio(0f, 0f)

    val options = UCrop.Options()
    // Free-style mode lets the user drag the crop frame to any shape instead of keeping a fixed
    // ratio.
    options.setFreeStyleCropEnabled(true)

    val intent = cropIntent
        .withOptions(options)
        .getIntent(context)

    // The crop result comes back to cropLauncher, which reads docType to pick the row.
    launcher.launch(intent)
}

/**
 * Both branches launch the request. When the permission is already granted, the RequestPermission
 * contract returns true without showing a dialog, so every camera tap reaches the permission
 * callback, which creates the capture file.
 */
private fun openCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(android.Manifest.permission.CAMERA)
    } else {
        launcher.launch(android.Manifest.permission.CAMERA)
    }
}
