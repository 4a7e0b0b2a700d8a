/*
 * Builds the dealer registration form as a single Compose screen: it holds each field in local
 * state, cleans input as it is typed, and shows validation errors only after a submit attempt.
 * Submitting is handed to SubmitDealerButton, which gets the field values, a submitting flag from
 * dealerSubmitState and a lambda that calls registerDealer. That button reports back through
 * callbacks that turn error highlighting on or open the success dialog. The dialog's only button
 * sends the login details through WhatsApp and then leaves the screen. A delayed effect on the
 * address field appends ", India" once the address ends with a listed state or territory.
 */
package com.zenrezo.defendzo.screens

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zenrezo.defendzo.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.delay

/**
 * The opt-in is needed for TopAppBar and TopAppBarDefaults, which Material3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDealerScreen(navController: NavController, creatorId: String) {
    val context = LocalContext.current
    // These default Firestore and Auth instances are only passed on, to dealerSubmitState and
    // registerDealer.
    val db = FirebaseFirestore.getInstance()
    val auth = FirebaseAuth.getInstance()


    // The list is used only for suffix matching in the address effect below. The matched name is
    // checked only for null, so the sort order does not change the result.
    val indianStates = listOf(
        "Andhra Pradesh", "Arunachal Pradesh", "Assam", "Bihar", "Chhattisgarh",
        "Goa", "Gujarat", "Haryana", "Himachal Pradesh", "Jharkhand",
        "Karnataka", "Kerala", "Madhya Pradesh", "Maharashtra", "Manipur",
        "Meghalaya", "Mizoram", "Nagaland", "Odisha", "Punjab",
        "Rajasthan", "Sikkim", "Tamil Nadu", "Telangana", "Tripura",
        "Uttar Pradesh", "Uttarakhand", "West Bengal", "Andaman and Nicobar Islands",
        "Chandigarh", "Dadra and Nagar Haveli and Daman and Diu", "Delhi", "Lakshadweep",
        "Puducherry", "Ladakh", "Jammu and Kashmir"
    ).sorted()

    // True after a submit attempt; any edit resets it so error highlighting only reflects the
    // last attempt.
    var showErrors by remember { mutableStateOf(false) }
    // Each field lives in remember state, so every edit recomposes the screen, and the error
    // checks and the submit lambda see the current values.
    var dealerName by remember { mutableStateOf("") }
    var gstNo by remember { mutableStateOf("") }
    var pan by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var aadhaar by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Visibility toggle for PasswordInput. It is changed only through onShowPassword.
    var showPassword by remember { mutableStateOf(false) }
    // SubmitDealerButton sets this through onShowDialogChange. The WhatsApp button clears it.
    val showSuccessDialog = remember { mutableStateOf(false) }

    // The dialog reads the live dealerName, mobile and password states, so it shows the values
    // that were submitted, since nothing clears them before the screen is popped.
    if (showSuccessDialog.value) {
        // onDismissRequest does nothing, so tapping outside the dialog or pressing back does not
        // close it. The confirm button is the only way out.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Dealer Created", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Dealer $dealerName has been registered.\nMobile: $mobile\nPassword: $password",
                    color = Color.White
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        // Direct WhatsApp Sharing
                        val text = """
                            *Welcome to Defendzo!* 🛡️
                            Hi ${dealerName}, your Dealer Account is ready.
                            
                            📱 *Login Mobile:* $mobile
                            🔑 *Password:* $password
                            
                            📥 *Download App:* https://downloads.example/app.apk
                        """.trimIndent()

                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // The message is percent-encoded with Uri.encode, and the digits-only
                            // mobile gets a literal "91" in front. For example, 9876543210 becomes
                            // phone=919876543210. After the intent starts, the dialog is hidden
                            // and the back stack is popped, so the user returns to the previous
                            // screen.
                            data = Uri.parse("https://api.whatsapp.com/send?phone=91$mobile&text=${Uri.encode(text)}")
                        }
                        context.startActivity(intent)
                        
                        showSuccessDialog.value = false
                        navController.popBackStack()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF238636))
                ) {
                    Text("Send on WhatsApp", color = Color.White, fontWeight = FontWeight.Bold)
                }
            },
            containerColor = Color(0xFF161B22)
        )
    }

    // The top bar's back icon pops the back stack directly. Nothing is saved or checked.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Register New Dealer", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                }, // Back Button
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0D1117)
                )
            )
        },
        containerColor = Color(0xFF0D1117) // Dark background
    ) { innerPadding ->
        // Rounded form panel with border
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(Color(0xFFEEF3F8), RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .border(2.dp, Color.Black, RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {

            // Everything below sits in one vertically scrolling column inside the rounded panel.
            Spacer(modifier = Modifier.height(15.dp))

            // The pattern allows exactly 15 characters: two digits, five letters, four digits, one
            // letter, one letter or digit, a literal Z and one letter or digit. That matches the
            // take(15) limit on the GST field.
            fun gstPattern(): String =
                "^\\d{2}[A-Z]{5}\\d{4}[A-Z]{1}[A-Z\\d]{1}[Z]{1}[A-Z\\d]{1}$"

            // The string is read here, in composable scope, because stringResource can only be
            // called during composition. It is used later for the password error text.
            val requiredText = stringResource(R.string.required)
            val gstPat = gstPattern()
            // ---------- Owner & Firm Section ----------
            SectionHeader("Owner & Firm Details", Color(0xFF264F57))

            // Every keystroke stores toTitleCase of the whole text, not the raw input, and clears
            // error highlighting.
            SingleTextInput(
                value = dealerName,
                onValueChange = { dealerName = toTitleCase(it); showErrors = false },
                labelText = "Owner Name",
                isMandatory = true,
                isError = showErrors && dealerName.isBlank(),
                isCapitalizeSentences = true,
                modifier = Modifier
            )

            // pan Number field
            SingleTextInput(
                value = pan,
                onValueChange = {
                    pan = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(10)
                    showErrors = false
                },
                labelText = "Pan Number",
                isMandatory = true,
                isError = showErrors && (pan.isBlank() || !pan.matches(Regex("^[A-Z]{5}[0-9]{4}[A-Z]$"))),
                isCapitalizeSentences = true,
                modifier = Modifier
            )



            // The input is uppercased, stripped of everything but letters and digits, and cut to
            // 15 characters. For example, "27ab cde1234f1z5" becomes "27ABCDE1234F1Z5", which
            // gstPat accepts.
            SingleTextInput(
                value = gstNo,
                onValueChange = {
                    gstNo = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(15)
                    showErrors = false
                },
                labelText = "GST Number",
                isMandatory = true,
                isError = showErrors && (gstNo.isBlank() || !gstNo.matches(gstPat.toRegex())),
                isCapitalizeSentences = true,
                modifier = Modifier
            )

            // The 12dp gap is shown only while errors are hidden, so the layout shifts after a
            // failed submit attempt.
            if (!showErrors) {
                Spacer(Modifier.height(12.dp))
            }

            // ---------- Contact Section ----------
            SectionHeader("Contact Info", Color(0xFF264F57))

            // Mobile Number field
            SingleTextInput(
                value = mobile,
                onValueChange = {
                    mobile = it.filter { c -> c.isDigit() }.take(10)
                    showErrors = false
                },
                labelText = "Mobile Number",
                isMandatory = true,
                isError = showErrors && (mobile.isBlank() || mobile.length != 10),
                keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone,
                modifier = Modifier
            )

            // Non-digits are dropped and the text is cut to 12 characters. Any length other than
            // 12 is flagged once errors are shown.
            SingleTextInput(
                value = aadhaar,
                onValueChange = {
                    aadhaar = it.filter { c -> c.isDigit() }.take(12)
                    showErrors = false
                },
                labelText = "Aadhaar Number",
                isMandatory = true,
                isError = showErrors && (aadhaar.isBlank() || aadhaar.length != 12),
                keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                modifier = Modifier
            )

            // The email is kept exactly as typed. It is checked against Patterns.EMAIL_ADDRESS
            // only when errors are shown.
            SingleTextInput(
                value = email,
                onValueChange = { email = it; showErrors = false },
                labelText = "Email",
                isMandatory = true,
                isError = showErrors && (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()),
                keyboardType = androidx.compose.ui.text.input.KeyboardType.Email,
                modifier = Modifier
            )

            // Like the owner name, the address is stored as toTitleCase of the full text. That
            // text is also what the effect below matches against.
            SingleTextInput(
                value = address,
                onValueChange = { address = toTitleCase(it); showErrors = false },
                labelText = "Office Address",
                isMandatory = true,
                isCapitalizeSentences = true,
                isError = showErrors && address.isBlank(),
                modifier = Modifier
            )


            // This value is computed during composition for the current address value, which is
            // also the effect's key, so the effect always sees the value that belongs to its own
            // address.
            val endsWithIndia = address.endsWith(", India")
            // Re-runs on every address change. When the typed address ends with a listed state or
            // territory (case-insensitive) and typing has paused, ", India" is appended, e.g.
            // "Park Street, Kolkata, West Bengal" becomes "Park Street, Kolkata, West Bengal, India".
            // A keystroke within the pause restarts the effect, so an address that only passes
            // through a state name while being typed is left alone. The resulting change
            // re-triggers the effect, which then does nothing because endsWithIndia is true.
            LaunchedEffect(address) {
                // A new address cancels the running effect before this delay ends, so only an
                // address left unchanged for 1.5 seconds gets to the check.
                delay(1500)
                // The isNotEmpty check skips the run at first composition, when the address is
                // still empty.
                if (!endsWithIndia && address.isNotEmpty()) {
                    // The match ignores case, so "park street, goa" also gets ", India" appended.
                    // The typed text itself is not altered.
                    val stateFound = indianStates.firstOrNull { s -> address.endsWith(s, ignoreCase = true) }
                    if (stateFound != null) address += ", India"
                }
                // This runs after every completed delay, whether or not anything was appended. So
                // 1.5 seconds after the last address edit, any error highlighting from a submit
                // attempt is cleared.
                showErrors = false
            }



            // Same conditional gap as after the firm section.
            if (!showErrors) {
                Spacer(Modifier.height(12.dp))
            }

            // ---------- Security Section ----------
            SectionHeader("Security", Color(0xFF264F57))

            // The password changes only through onDone, with whatever value PasswordInput passes.
            // Unlike the other fields, updating it does not reset showErrors.
            PasswordInput(
                password = password,
                onDone = { password = it },
                showField = showPassword,
                onShowPassword = { showPassword = it },
                modifier = Modifier
            )
            // PasswordInput takes no error flag, so the required message is drawn as separate red
            // text below it.
            if (showErrors && password.isBlank()) {
                Text(requiredText, color = Color.Red, fontSize = 12.sp)
            }

            // Submit Button
            SubmitDealerButton(
                dealerName = dealerName,
                gstNo = gstNo,
                pan = pan,
                mobile = mobile,
                aadhaar = aadhaar,
                email = email,
                password = password,
                address = address,

                onShowDialogChange = { showSuccessDialog.value = it },
                onShowErrorsChange = { showErrors = it },
                isSubmitting = dealerSubmitState(db),
                onSubmitDealer = {
                    registerDealer(
                         mobile,
                        password,
                        email,
                        auth,
                        context,
                        db,
                        dealerName,
                         aadhaar, pan, gstNo, address,
                        creatorId
                    )
                }
            )

        }
    }
}
