/*
 * Supplies the dealer registration form's widgets and its submit path. SubmitDealerButton checks
 * every field, raises the shared isSubmitting flag and runs the caller's onSubmitDealer task, a
 * shape that registerDealer's returned task fits. The flag drops when that task completes, and the
 * success dialog opens only on success. registerDealer creates the sign-in account on a separate
 * FirebaseApp named "Secondary" and writes the users document. It signs that instance out whatever
 * the outcome.
 */
package com.zenrezo.defendzo.screens

import android.content.Context
import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * A bold 16sp heading in the caller's color, with vertical padding to separate form sections.
 */
@Composable
fun SectionHeader(title: String, color: Color) {
    Text(
        title,
        color = color,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * A mandatory field's label gets " *" appended, so "PAN" shows "PAN *". isError only changes the
 * field's styling. The caller's modifier is applied first, then full width and padding.
 */
@Composable
fun SingleTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    labelText: String,
    isMandatory: Boolean,
    isError: Boolean,
    isCapitalizeSentences: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(if (isMandatory) "$labelText *" else labelText) },
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = if (isCapitalizeSentences) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            keyboardType = keyboardType
        ),
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

/** "park street, kolkata" becomes "Park Street, Kolkata"; spaces are kept as typed. */
fun toTitleCase(text: String): String =
    text.split(" ").joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercase() } }

/**
 * onDone is called with every change of the text, not only when input ends. The eye icon asks the
 * caller to flip showField through onShowPassword, so the caller owns the visibility state.
 */
@Composable
fun PasswordInput(
    password: String,
    onDone: (String) -> Unit,
    showField: Boolean,
    onShowPassword: (Boolean) -> Unit,
    modifier: Modifier
) {
    // With showField false the text is masked. With showField true it is shown as typed.
    OutlinedTextField(
        value = password,
        onValueChange = onDone,
        label = { Text("Password *") },
        singleLine = true,
        visualTransformation = if (showField) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { onShowPassword(!showField) }) {
                // The icon shows the action a tap will take: VisibilityOff while the password is
                // visible.
                Icon(
                    if (showField) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (showField) "Hide password" else "Show password"
                )
            }
        },
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

/** True while a registration is in flight; the submit button is disabled meanwhile. */
@Composable
fun dealerSubmitState(db: FirebaseFirestore): MutableState<Boolean> = remember(db) { mutableStateOf(false) }

/**
 * The button validates its inputs and runs onSubmitDealer only when all of them pass.
 */
@Composable
fun SubmitDealerButton(
    dealerName: String,
    gstNo: String,
    pan: String,
    mobile: String,
    aadhaar: String,
    email: String,
    password: String,
    address: String,
    onShowDialogChange: (Boolean) -> Unit,
    onShowErrorsChange: (Boolean) -> Unit,
    isSubmitting: MutableState<Boolean>,
    onSubmitDealer: () -> Task<*>
) {
    // PAN must be five capitals, four digits and a capital, as in "ABCDE1234F". GST must be 15
    // characters: two digits, the PAN-shaped ten, a letter or digit, a literal Z, and a letter or
    // digit, as in "22ABCDE1234F1Z5". Mobile and Aadhaar are checked only by length, email by
    // Android's address pattern, and password only for being non-blank.
    Button(
        onClick = {
            // The same rules the fields flag in AddDealerScreen.
            val valid = dealerName.isNotBlank() &&
                pan.matches(Regex("^[A-Z]{5}[0-9]{4}[A-Z]$")) &&
                gstNo.matches(Regex("^\\d{2}[A-Z]{5}\\d{4}[A-Z]{1}[A-Z\\d]{1}[Z]{1}[A-Z\\d]{1}$")) &&
                mobile.length == 10 &&
                aadhaar.length == 12 &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches() &&
                address.isNotBlank() &&
                password.isNotBlank()
            if (!valid) {
                // On invalid input only the errors are shown; isSubmitting stays false and no task
                // starts.
                onShowErrorsChange(true)
                return@Button
            }
            isSubmitting.value = true
            onSubmitDealer()
                .addOnCompleteListener { isSubmitting.value = false }
                .addOnSuccessListener { onShowDialogChange(true) }
        },
        enabled = !isSubmitting.value,
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF264F57))
    ) {
        // While submitting, a small spinner replaces the label and the button stays disabled.
        if (isSubmitting.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text("Register Dealer", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Creates the dealer's sign-in account on a second FirebaseApp, so the admin or distributor who is
 * creating it stays signed in, then writes users/{uid}. The returned task succeeds once both are done.
 */
fun registerDealer(
    mobile: String,
    password: String,
    email: String,
    auth: FirebaseAuth,
    context: Context,
    db: FirebaseFirestore,
    dealerName: String,
    aadhaar: String,
    pan: String,
    gstNo: String,
    address: String,
    creatorId: String
): Task<Void> {
    // An existing "Secondary" app is reused. FirebaseApp.getInstance throws IllegalStateException
    // when none exists, and one is then created with the default app's options so it reaches the
    // same project.
    val secondary = try {
        FirebaseApp.getInstance("Secondary")
    } catch (e: IllegalStateException) {
        FirebaseApp.initializeApp(context, FirebaseApp.getInstance().options, "Secondary")
    }
    // Creating a user through this instance signs the new user in here only, so the default
    // FirebaseAuth keeps its current user.
    val secondaryAuth = FirebaseAuth.getInstance(secondary)

    // The email is trimmed here and also lowercased in the stored document; the password is used
    // as given. onSuccessTask runs the Firestore write only after the account exists. The
    // secondary instance is signed out on completion either way, and any failure shows a toast.
    return secondaryAuth.createUserWithEmailAndPassword(email.trim(), password)
        .onSuccessTask { result ->
            val uid = result.user!!.uid
            // available_keys starts at 0 as a Long. The timestamp is in epoch milliseconds, taken
            // when the account is created.
            val data = hashMapOf<String, Any>(
                "name" to dealerName.trim(),
                "email" to email.trim().lowercase(),
                "mobile" to mobile,
                "aadhaar" to aadhaar,
                "pan" to pan,
                "gst" to gstNo,
                "address" to address.trim(),
                "role" to "dealer",
                "available_keys" to 0L,
                "added_by" to creatorId,
                "timestamp" to System.currentTimeMillis()
            )
            // A creatorId of "admin" gets only added_by. Any other creatorId is also stored as
            // distributorId.
            if (creatorId != "admin") data["distributorId"] = creatorId
            // The document id is the new account's uid, and its completion decides whether the
            // returned task succeeds.
            db.collection("users").document(uid).set(data)
        }
        .addOnCompleteListener { secondaryAuth.signOut() }
        .addOnFailureListener { e ->
            Toast.makeText(context, e.message ?: "Registration failed", Toast.LENGTH_LONG).show()
        }
}
