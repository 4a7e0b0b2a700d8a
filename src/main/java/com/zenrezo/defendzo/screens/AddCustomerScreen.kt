/*
 * A three-step Compose form that records a customer, their device and EMI terms, then saves them
 * as one Firestore document in "customers" whose id is IMEI 1. All state lives in remembered
 * variables in this one composable, and currentStep decides which step's fields are shown. While
 * showScanner is true, a full-screen barcode scanner replaces the form and writes its result back
 * into imei or imei2. Effects keyed on imei and introducedByAadhar run Firestore lookups as those
 * fields change, and the IMEI result gates Step 2's Next button. Submit stores a random six-digit
 * passcode with the record and shows it in a dialog that leads to "customer_list".
 */
package com.zenrezo.defendzo.screens

import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddCustomerScreen(navController: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up again on every recomposition; it is used both for the lookups in the effects and
    // for the final write.
    val db = FirebaseFirestore.getInstance()

    val scrollState = rememberScrollState()
    // The dealer fields are read from preferences on every recomposition and are copied into the
    // saved customer document unchanged.
    val prefs = ctx.getSharedPreferences("defendzo_prefs", Context.MODE_PRIVATE)
    // A missing dealerId is stored as an empty string; a missing dealer_name falls back to
    // "Dealer".
    val dealerId = prefs.getString("dealerId", "") ?: ""
    val dealerName = prefs.getString("dealer_name", "Dealer") ?: ""
    val dealerEmail = prefs.getString("frp_email", "") ?: ""

    // Shared state
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // These three, like generatedPasscode, are filled only after the Firestore write succeeds, so
    // they stay null when a submit fails.
    var generatedUserId by remember { mutableStateOf<String?>(null) }
    var passcodeForSms by remember { mutableStateOf<String?>(null) }
    var customerResp by remember { mutableStateOf<Map<String, Any>?>(null) }

    // Step control (1,2,3)
    var currentStep by remember { mutableStateOf(1) }

    // Step 1 fields (Customer details)
    var userName by remember { mutableStateOf("") }
    // The mobile number is also shown as the customer's User ID in the success dialog.
    var mobile by remember { mutableStateOf("") }
    var aadhar by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var pincode by remember { mutableStateOf("") }
    var introducedByAadhar by remember { mutableStateOf("") }
    var introducedCustomerName by remember { mutableStateOf("") }

    // Step 2 fields (Product details)
    var brand by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var imei by remember { mutableStateOf("") }
    var imei2 by remember { mutableStateOf("") }
    // Written only by the IMEI lookup effect below. Step 2's Next button needs all three to be
    // false, so any of them blocks progress.
    var imeiExists by remember { mutableStateOf(false) }
    var imeiChecking by remember { mutableStateOf(false) }
    var imeiCheckFailed by remember { mutableStateOf(false) }

    // Step 3 fields (EMI details)
    var productPrice by remember { mutableStateOf("") }
    // Tenure is held as the text of a dropdown choice ("1" to "12"). The calculations parse it and
    // fall back to 4 months when it is not a number.
    var tenure by remember { mutableStateOf("4") } // Default 4 months
    var processingFee by remember { mutableStateOf("") }
    // The derived amounts are written only by updateManualCalculations, as whole numbers in text
    // form, and are never edited by hand.
    var totalAmount by remember { mutableStateOf("") }
    var downPayment by remember { mutableStateOf("") }
    var financeAmount by remember { mutableStateOf("") }
    var emi by remember { mutableStateOf("") }
    // Starts from getNextMonthSameDate() and is replaced only when a date is picked in the dialog
    // on Step 3.
    var emiStartDate by remember { mutableStateOf(getNextMonthSameDate()) }
    var financerAmount by remember { mutableStateOf("") }

    // Submit state
    var isLoading by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    var generatedPasscode by remember { mutableStateOf("") }

    // Scanner/UI state
    var showScanner by remember { mutableStateOf(false) }
    // Set by the camera button that opened the scanner, so the barcode callback knows whether to
    // fill imei or imei2.
    var scanningImeiIndex by remember { mutableStateOf(1) } // 1 or 2
    var flashOn by remember { mutableStateOf(false) }

    // -----------------------
    // Camera permission launcher
    // -----------------------
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Granting camera permission opens the scanner at once, for whichever IMEI index was
            // set before the request.
            showScanner = true
        } else {
            Toast.makeText(ctx, "Camera permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // -----------------------
    // Contact permission launcher
    // -----------------------
    val contactPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // Granting contact permission does not open the picker by itself, so the person icon
            // has to be tapped again.
            Toast.makeText(ctx, "Contact permission denied", Toast.LENGTH_SHORT).show()
        }
    }


    // -----------------------
    // Contact Picker Launcher
    // -----------------------
    val pickContactLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickContact()
    ) { uri: Uri? ->
        uri?.let {
            // The chosen contact's row supplies both the display name and the id that is used to
            // look up its phone numbers.
            ctx.contentResolver.query(it, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    userName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    // This id is matched against Phone.CONTACT_ID in the second query.
                    val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))

                    ctx.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        arrayOf(contactId),
                        null
                    )?.use { phoneCursor ->
                        if (phoneCursor.moveToFirst()) {
                            // Only the first phone row is used when the contact has several
                            // numbers.
                            val raw = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            val digits = raw.filter { it.isDigit() }
                            // Non-digits are dropped and the last 10 digits are kept, so "+91
                            // 12345 67890" becomes "911234567890" and then "1234567890".
                            mobile = digits.takeLast(10) // set into mobile field
                        }
                    }
                }
            }
        }
    }

    // -----------------------
    // EMI calculation
    // -----------------------
    fun updateManualCalculations() {
        // Empty or malformed input, such as "1.2.3", counts as 0, so the fields below still show
        // numbers while the price is being typed.
        val price = productPrice.toDoubleOrNull() ?: 0.0
        val fee = processingFee.toDoubleOrNull() ?: 0.0
        val down = downPayment.toDoubleOrNull() ?: 0.0
        val months = tenure.toIntOrNull() ?: 4

        // Flat 11% per year
        val annualRate = 0.11
        // This is flat interest on the full price, not on the financed part. For price 12000 over
        // 6 months: 12000 × 0.11 × 6 / 12 = 660. With a fee of 500 the total is 13160, and with
        // 2000 down the finance is 11160.
        val interest = price * annualRate * months / 12
        val total = price + interest + fee
        val finance = total - down

        // toInt() truncates toward zero, so 13160.75 is shown as "13160". A down payment larger
        // than the total makes finance and EMI negative.
        totalAmount = total.toInt().toString()
        financeAmount = finance.toInt().toString()
        // financerAmount leaves out interest and fee: 12000 − 2000 = 10000 in the example above.
        financerAmount = (price - down).toInt().toString()
        // With the example, 11160 / 6 gives an EMI of "1860". A month count of zero or less leaves
        // the EMI blank instead of dividing.
        emi = if (months > 0) (finance / months).toInt().toString() else ""
    }

    fun computeFinance() {
        // A tenure that does not parse as an integer, such as "", is rewritten as "4". That write
        // changes a key of the effect below, so the effect runs again.
        val months = tenure.toIntOrNull() ?: 4

        // Keep the tenure within the dropdown's 1–12 month choices
        val validMonths = (1..12).map { it.toString() }
        if (!validMonths.contains(tenure)) {
            tenure = months.toString()
        }

        // The totals are refreshed whether or not the tenure was rewritten.
        updateManualCalculations()
    }

    // Recalculate real-time when price or months change
    LaunchedEffect(productPrice, tenure) {
        // Also runs on first composition, so the read-only amounts show "0" before any price is
        // entered. The Step 3 inputs also call the calculations directly as their values change.
        computeFinance()
    }


    // IMEI duplicate check (Firestore)
    LaunchedEffect(imei) {
        // Each edit to the IMEI cancels the previous run of this effect and starts a new one, so
        // the failure flag is cleared first.
        imeiCheckFailed = false
        // Fewer than 14 digits skips the lookup entirely, so a partly typed IMEI is never reported
        // as registered.
        if (imei.length < 14) {
            imeiExists = false
            return@LaunchedEffect
        }
        imeiChecking = true
        try {
            // The customer document id is the IMEI itself, the same key Submit writes to, so this
            // single get finds any existing record for this IMEI 1.
            val doc = db.collection("customers").document(imei).get().await()
            imeiExists = doc.exists()
        } catch (ex: Exception) {
            // A failed lookup is not taken as "not registered": Next stays disabled until the
            // IMEI is checked again (a lookup cancelled by further typing is no failure).
            imeiExists = false
            imeiCheckFailed = ex !is CancellationException
        }
        // Runs after both the success and the failure paths, so the progress bar is hidden in
        // either case.
        imeiChecking = false
    }

    // Check introducedByAadhar -> search customers collection
    LaunchedEffect(introducedByAadhar) {
        // The introducer is looked up only when exactly 12 digits have been entered. Any other
        // length clears the shown name.
        if (introducedByAadhar.length != 12) {
            introducedCustomerName = ""
            return@LaunchedEffect
        }
        // A failed lookup shows no introducer instead of ending the app.
        val q = try {
            // Matches on the stored aadhar_number field, because customer documents are keyed by
            // IMEI and not by Aadhaar.
            db.collection("customers").whereEqualTo("aadhar_number", introducedByAadhar).get().await()
        } catch (e: Exception) {
            introducedCustomerName = ""
            return@LaunchedEffect
        }
        // When several customers share the number, only the first document returned is used. A
        // match with no "name" field shows nothing.
        introducedCustomerName = q.documents.firstOrNull()?.getString("name") ?: ""
    }

    // -----------------------
    // QR / Barcode decoding
    // -----------------------
    val barcodeCallback = object : BarcodeCallback {
        // Called by the scanner for each decoded code. A null result or null text is ignored and
        // the scanner stays open.
        override fun barcodeResult(result: BarcodeResult?) {
            result?.text?.let { text ->
                val digits = text.filter { it.isDigit() }
                // Only digits are kept, so scanned text like "IMEI:356938035643809" gives
                // "356938035643809". Writing imei also starts the duplicate check.
                if (scanningImeiIndex == 1) imei = digits else imei2 = digits
                // Hiding the scanner takes the AndroidView out of composition, and its onRelease
                // then pauses the camera.
                showScanner = false
                flashOn = false
            }
        }

        // Candidate points found during decoding are not used.
        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}
    }

    // ----------------------- Scanner (full screen) -----------------------
    if (showScanner) {
        // Full-screen scanner overlay (replaces UI while active)
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text("Scan IMEI $scanningImeiIndex") },
                    navigationIcon = {
                        IconButton(onClick = {
                            showScanner = false
                            flashOn = false
                        }) {
                            // Closing resets the torch flag so the next scan starts with the light
                            // off.
                            Icon(Icons.Filled.Close, contentDescription = "Close")
                        }
                    },
                    actions = {
                        IconButton(onClick = { flashOn = !flashOn }) {
                            Icon(
                                if (flashOn) Icons.Filled.FlashOn else Icons.Filled.FlashOff,
                                contentDescription = "Torch"
                            )
                        }
                    }
                )
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart
            ) {
                // The view and its continuous decoder are created once. update runs again whenever
                // flashOn changes, switching the torch and calling resume() so the camera preview
                // keeps running.
                AndroidView(
                    factory = { ctx ->
                        DecoratedBarcodeView(ctx).apply {
                            barcodeView.setFramingRectSize(null)
                            // Decoding keeps going until the callback hides the scanner after the
                            // first readable code.
                            decodeContinuous(barcodeCallback)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        if (flashOn) view.setTorchOn() else view.setTorchOff()
                        view.resume()
                    },
                    // Closing the scanner releases the camera and the torch.
                    onRelease = { view -> view.pause() }
                )

                // Simple scanner overlay
                Box(
                    modifier = Modifier
                        .size(280.dp)
                        .align(Alignment.Center)
                        .border(2.dp, Color.Yellow.copy(alpha = 0.7f), RoundedCornerShape(16.dp))
                )

            }
        }
    } else {
        // ----------------------- Main content -----------------------
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            // Any step value other than 1 or 2 shows the EMI title.
            Text(
                text = when (currentStep) {
                    1 -> "Customer Details"
                    2 -> "Device Details"
                    else -> "EMI Details"
                },
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(16.dp))

            // ---------------- Step 1: Customer Details ----------------
            if (currentStep == 1) {


                // The name can be typed, or filled from a contact through the trailing icon, which
                // also fills the mobile number.
                OutlinedTextField(
                    value = userName,
                    onValueChange = { userName = it },
                    label = { Text("Customer Name") },
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        IconButton(onClick = {
                            val permission = android.Manifest.permission.READ_CONTACTS

                            if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) {
                                // Permission already granted → launch picker
                                pickContactLauncher.launch(null)
                            } else {
                                // Request permission
                                contactPermissionLauncher.launch(permission)
                            }
                        }
                        ) {
                            Icon(Icons.Filled.Person, contentDescription = "Pick Contact")
                        }
                    }
                )

                // The length limit is checked on the raw text before non-digits are dropped, so
                // any edit whose text goes past 10 characters is ignored as a whole.
                OutlinedTextField(
                    value = mobile,
                    onValueChange = {
                        if (it.length <= 10) {
                            mobile = it.filter { ch -> ch.isDigit() }
                        }
                    },
                    label = { Text("Mobile Number") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // The same raw-length rule applies here with a limit of 12. The field is stored as
                // aadhar_number, which the introducer lookup searches.
                OutlinedTextField(
                    value = aadhar,
                    onValueChange = {
                        if (it.length <= 12) {
                            aadhar = it.filter { ch -> ch.isDigit() }
                        }
                    },
                    label = { Text("Aadhar Number") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    label = { Text("Address") },
                    modifier = Modifier.fillMaxWidth()
                )

                // Limited to 6 characters using the same check-then-filter rule.
                OutlinedTextField(
                    value = pincode,
                    onValueChange = {
                        if (it.length <= 6) {
                            pincode = it.filter { ch -> ch.isDigit() }
                        }
                    },
                    label = { Text("Pincode") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // Once this holds exactly 12 digits, the effect above searches for the introducing
                // customer.
                OutlinedTextField(
                    value = introducedByAadhar,
                    onValueChange = {
                        if (it.length <= 12) {
                            introducedByAadhar = it.filter { ch -> ch.isDigit() }
                        }
                    },
                    label = { Text("Introduced by Aadhaar") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )


                // The introducer's name is shown only when the lookup found a customer with a
                // name.
                if (introducedCustomerName.isNotEmpty()) {
                    Text("Introduced Customer: $introducedCustomerName", color = MaterialTheme.colorScheme.primary)
                }

                // The Next button below moves to Step 2 without checking any Step 1 field.
                Spacer(modifier = Modifier.height(16.dp))

                // ---------------------------------------
                // Next Button → Go to Step 2
                // ---------------------------------------
                Button(
                    onClick = { currentStep = 2 },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Next")
                }
            }

            // ---------------- Step 2: Device Details ----------------
            if (currentStep == 2) {
                // Brand dropdown
                val brands = listOf(
                    "Asus", "Google", "Honor", "iQOO", "Infinix", "Karbonn", "Lava", "Micromax",
                    "Motorola", "Nokia", "Nothing", "OnePlus", "Oppo", "Poco", "Realme", "Samsung", "Sony", "Tecno",
                    "Vivo", "Xiaomi", "Other"
                )
                // Kept only while Step 2 is composed, so the menu is closed again after leaving
                // the step or opening the scanner.
                var expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Read-only with an empty change handler, so the brand can only come from the
                    // list below.
                    OutlinedTextField(
                        value = brand,
                        onValueChange = {},
                        label = { Text("Brand") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        readOnly = true
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // Choosing an item sets the brand and closes the menu, which is what fills
                        // the brand.isNotEmpty() condition for Next.
                        brands.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = {
                                    brand = item
                                    expanded = false
                                }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it },
                    label = { Text("Model") },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(8.dp))

                // IMEI 1 field + scanner button
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Unlike the Step 1 fields, IMEI 1 has no length cap. Only digits are kept,
                    // and the lookup starts at 14 of them.
                    OutlinedTextField(
                        value = imei,
                        onValueChange = {
                            imei = it.filter { ch -> ch.isDigit() }
                        },
                        label = { Text("IMEI 1") },
                        modifier = Modifier
                            .weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // Records which field the scan is for before checking permission, because the
                    // permission result callback opens the scanner later.
                    IconButton(onClick = {
                        scanningImeiIndex = 1
                        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            showScanner = true
                        } else {
                            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                        }
                    }) {
                        Icon(Icons.Filled.CameraAlt, contentDescription = "Scan IMEI 1")
                    }
                }

                // The thin progress bar is visible while the Firestore lookup for IMEI 1 is
                // running.
                if (imeiChecking) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp))
                }

                // Shown when a customer document with this IMEI already exists; Next stays
                // disabled while it is visible.
                if (imeiExists) {
                    Text(
                        "This IMEI is already registered",
                        color = Color.Red,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Shown when the lookup failed for a reason other than being cancelled by further
                // typing. Changing the IMEI clears it and runs the check again.
                if (imeiCheckFailed) {
                    Text(
                        "Could not check this IMEI, edit it to try again",
                        color = Color.Red,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                // IMEI 2 is only filtered to digits. No lookup or length rule applies to it.
                OutlinedTextField(
                    value = imei2,
                    onValueChange = { imei2 = it.filter { ch -> ch.isDigit() } },
                    label = { Text("IMEI 2") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // Same permission flow as for IMEI 1, but the scan result goes to imei2.
                IconButton(onClick = {
                    scanningImeiIndex = 2
                    if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        showScanner = true
                    } else {
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                }) {
                    Icon(Icons.Filled.CameraAlt, contentDescription = "Scan IMEI 2")

                }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // ---------------------------------------
                // Back + Next Row
                // ---------------------------------------
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Going back keeps every entered value, because all form state is held above
                    // the step branches.
                    Button(
                        onClick = { currentStep = 1 },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
                    ) {
                        Text("Back")
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // For example, a 15-digit IMEI that was checked and not found, together with a
                    // chosen brand, enables Next. A running, failed or positive check keeps it
                    // disabled.
                    Button(
                        onClick = { currentStep = 3 },
                        modifier = Modifier.weight(1f),
                        enabled = (!imeiExists && !imeiChecking && !imeiCheckFailed && imei.length >= 14 && brand.isNotEmpty())
                    ) {
                        Text("Next")
                    }
                }
            }
            // ------------------------------------
            // Step 3 : EMI Details Screen
            // ------------------------------------
            if (currentStep == 3) {


                // Digits and dots are kept, so "1.2.3" can be entered; the calculation then treats
                // it as 0.
                OutlinedTextField(
                    value = productPrice,
                    onValueChange = {
                        val cleaned = it.filter { ch -> ch.isDigit() || ch == '.' }
                        productPrice = cleaned
                        computeFinance()
                    },
                    label = { Text("Total Product Price (₹)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                // Tenure dropdown (Months)
                var expandedTenure by remember { mutableStateOf(false) }
                // The same "1" to "12" strings that computeFinance accepts, so any menu choice is
                // kept unchanged.
                val months = (1..12).map { it.toString() } // 1–12 months
                ExposedDropdownMenuBox(
                    expanded = expandedTenure,
                    onExpandedChange = { expandedTenure = it }
                ) {
                    // Shows the tenure with " Months" added, but only the bare number is stored
                    // and saved.
                    OutlinedTextField(
                        value = "$tenure Months",
                        onValueChange = {},
                        label = { Text("Select Tenure") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedTenure) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        readOnly = true
                    )
                    ExposedDropdownMenu(expanded = expandedTenure, onDismissRequest = { expandedTenure = false }) {
                        months.forEach { month ->
                            DropdownMenuItem(
                                text = { Text("$month Months") },
                                onClick = {
                                    tenure = month
                                    expandedTenure = false
                                    computeFinance()
                                }
                            )
                        }
                    }
                }

                // The fee is not a key of the recalculation effect, so this handler refreshes the
                // totals itself.
                OutlinedTextField(
                    value = processingFee,
                    onValueChange = {
                        val cleaned = it.filter { ch -> ch.isDigit() || ch == '.' }
                        processingFee = cleaned
                        updateManualCalculations()
                    },
                    label = { Text("Processing Fees (₹)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)

                )

                // Read-only view of the value computed as price plus flat interest plus fee.
                OutlinedTextField(
                    value = totalAmount,
                    onValueChange = {},
                    label = { Text("Total Amount (₹)") },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true
                )

                // The down payment is taken off the total for the finance amount and off the price
                // alone for the financer amount.
                OutlinedTextField(
                    value = downPayment,
                    onValueChange = {
                        val cleaned = it.filter { ch -> ch.isDigit() || ch == '.' }
                        downPayment = cleaned
                        updateManualCalculations()
                    },
                    label = { Text("Down Payment (₹)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                // Also the principal passed to generateEmiSchedule on submit.
                OutlinedTextField(
                    value = financeAmount,
                    onValueChange = {},
                    label = { Text("Finance Amount (₹)") },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true
                )

                OutlinedTextField(
                    value = emi,
                    onValueChange = {},
                    label = { Text("EMI Amount (₹)") },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true
                )

                Text(
                    "Select EMI Start Date",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The dialog opens on today's date, not on the date currently shown.
                OutlinedButton(
                    onClick = {
                        val calendar = Calendar.getInstance()
                        DatePickerDialog(
                            ctx,
                            { _, year, month, dayOfMonth ->
                                calendar.set(year, month, dayOfMonth)
                                // The stored start date is formatted as yyyy-MM-dd using the
                                // device locale.
                                emiStartDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Falls back to the prompt only if the start date is empty.
                    Text(if (emiStartDate.isEmpty()) "Select EMI Start Date" else emiStartDate)
                }

                Spacer(Modifier.height(8.dp))
                // Remembered inside the Step 3 branch, so going back to Step 2 and returning
                // clears it. It is saved exactly as typed, under emi_start_month.
                var emiStartMonthInput by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = emiStartMonthInput,
                    onValueChange = {
                        val cleaned = it.filter { ch -> ch.isDigit() || ch == '.' }
                        emiStartMonthInput = cleaned
                    },
                    label = { Text("EMI start month (numeric)") },
                    prefix = { Text("#") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Button(
                        onClick = { currentStep = 2 },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Back")
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Generates the passcode, builds the record and writes it in a coroutine. The
                    // button stays disabled while this runs, which blocks a second submit.
                    Button(
                        onClick = {
                            scope.launch {
                                isLoading = true
                                // Clears the error from any earlier attempt before trying again.
                                errorMessage = null
                                try {
                                    // Six-digit passcode for the customer's login
                                    val passcode = (SecureRandom().nextInt(900000) + 100000).toString()
                                    // All the form amounts are saved as the text shown in the
                                    // fields. Only emi_list is built from parsed numbers, with 0.0
                                    // and 4 months as fallbacks.
                                    val data = hashMapOf<String, Any>(
                                        "name" to userName,
                                        "mobile_number" to mobile,
                                        "aadhar_number" to aadhar,
                                        "address" to address,
                                        "pincode" to pincode,
                                        "introduced_by_aadhar" to introducedByAadhar,
                                        "brand" to brand,
                                        "model" to model,
                                        "imei1" to imei,
                                        "imei2" to imei2,
                                        "product_price" to productPrice,
                                        "tenure" to tenure,
                                        "processing_fee" to processingFee,
                                        "total_amount" to totalAmount,
                                        "down_payment" to downPayment,
                                        "finance_amount" to financeAmount,
                                        "financer_amount" to financerAmount,
                                        "emi" to emi,
                                        "emi_start_date" to emiStartDate,
                                        "emi_list" to generateEmiSchedule(financeAmount.toDoubleOrNull() ?: 0.0, tenure.toIntOrNull() ?: 4, emiStartDate),
                                        "emi_start_month" to emiStartMonthInput,
                                        "dealer_Id" to dealerId,
                                        "dealer_name" to dealerName,
                                        "dealer_email" to dealerEmail,
                                        "passcode" to passcode
                                    )
                                    // set writes the whole map as the document named by IMEI 1,
                                    // replacing any document already stored under that id.
                                    db.collection("customers").document(imei).set(data).await()
                                    // These are set only after the write has completed, so the
                                    // dialog never shows a passcode that was not saved.
                                    generatedPasscode = passcode
                                    generatedUserId = mobile
                                    passcodeForSms = passcode
                                    customerResp = data
                                    showSuccessDialog = true
                                } catch (e: Exception) {
                                    // The exception message is kept, and a toast tells the user
                                    // the save failed; the form keeps its values so Submit can be
                                    // tried again.
                                    errorMessage = e.message
                                    Toast.makeText(ctx, "Failed to add customer", Toast.LENGTH_SHORT).show()
                                } finally {
                                    // Runs on both success and failure, so the button is enabled
                                    // again either way.
                                    isLoading = false
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading && imei.isNotEmpty()
                    ) {
                        // The spinner replaces the label while the write is in progress.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Submit")
                        }
                    }
                }
            }

        }
    }
    // ----------------------- Success dialog -----------------------
    if (showSuccessDialog) {
    // onDismissRequest does nothing, so only the OK button closes the dialog, and OK also
    // navigates to the customer list.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(onClick = {
                showSuccessDialog = false
                navController.navigate("customer_list")
            }) { Text("OK") }
        },
        title = { },
        text = {
            Text(
                buildString {
                    // The User ID shown is the mobile number entered on Step 1, the same value
                    // stored in generatedUserId.
                    append("User ID: ${mobile}\n")
                    append("Passcode: $generatedPasscode")
                },
                textAlign = TextAlign.Center
            )
        }
    )
}
}
