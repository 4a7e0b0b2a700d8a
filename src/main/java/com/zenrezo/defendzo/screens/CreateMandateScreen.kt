/*
 * Chooses between two screens depending on whether a mandate is passed in. The form path validates
 * four text fields and posts a MandateRequest through the Retrofit MandateApi with the signed-in
 * uid. On a successful reply it writes a Firestore document and then navigates to that document's
 * detail route. The network call is awaited inside a coroutine from rememberCoroutineScope, while
 * the Firestore write reports through Task listeners that fire after that coroutine has finished.
 * A single loading flag spans both stages: it is set before the request and cleared on every exit,
 * keeping the submit button disabled and showing a spinner in between.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zenrezo.defendzo.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * With a mandate, shows its detail; without one, a form that asks the backend for a mandate
 * authorisation link and stores the mandate under mandates/{id} (every value but timestamp a
 * String, as MandateDetailScreen reads them).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateMandateScreen(navController: NavController, mandate: MandateModel?) {
    // An existing mandate is shown by id only; the rest of the passed model is not read, and none
    // of the form state below is created.
    if (mandate != null) {
        MandateDetailScreen(navController, mandate.id)
        return
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    // Falls back to an empty string when nobody is signed in; that value is then sent as the uid
    // argument and stored as dealer_id.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    var name by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var tenure by remember { mutableStateOf("") }
    // Defaults to MONTHLY, and the dropdown below offers only MONTHLY and WEEKLY, so the request
    // carries one of those two.
    var frequency by remember { mutableStateOf("MONTHLY") }
    var expanded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }

    fun submit() {
        // Blank means empty or whitespace only, so "  " in any field stops here before any
        // parsing.
        if (name.isBlank() || mobile.isBlank() || amount.isBlank() || tenure.isBlank()) {
            Toast.makeText(context, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }
        val amountValue = amount.toDoubleOrNull()
        val tenureValue = tenure.toIntOrNull()
        // Zero, negative or non-numeric values fail here: an amount of "0" or a tenure of "2.5"
        // (not an Int) both show this toast.
        if (amountValue == null || amountValue <= 0 || tenureValue == null || tenureValue <= 0) {
            Toast.makeText(context, "Enter a valid amount and tenure", Toast.LENGTH_SHORT).show()
            return
        }
        // Built from the parsed numbers, while the Firestore record below keeps the typed strings.
        // startDate is today's date in the device's default locale and time zone.
        val request = MandateRequest(
            customerName = name,
            customerMobile = mobile,
            amount = amountValue,
            frequency = frequency,
            installments = tenureValue,
            startDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
            oneTime = false,
            mandateReason = "EMI"
        )
        loading = true
        // On the main thread, so the answer is handled there under any composition dispatcher.
        scope.launch(Dispatchers.Main) {
            try {
                // await suspends until the call completes. A transport failure or a non-2xx HTTP
                // status throws and lands in the catch below, while a 2xx reply with success false
                // is handled just after.
                val res = ApiClient.retrofit.create(MandateApi::class.java).createMandate(uid, request).await()
                if (!res.success) {
                    loading = false
                    Toast.makeText(context, "Mandate creation failed", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // document() with no path picks a new id on the client, so the id is known before
                // the write; it is stored in the record and used in the detail route.
                val ref = db.collection("mandates").document()
                val data = hashMapOf(
                    "id" to ref.id,
                    "name" to name,
                    "mobile" to mobile,
                    "amount" to amount,
                    "tenure" to tenure,
                    "frequency" to frequency,
                    "link" to (res.authorizationUrl ?: ""),
                    "status" to "PENDING",
                    "dealer_id" to uid,
                    "timestamp" to System.currentTimeMillis()
                )
                // These listeners fire after the coroutine has returned, so Firestore errors never
                // reach the catch block and are reported here instead.
                ref.set(data)
                    .addOnSuccessListener {
                        loading = false
                        navController.navigate("mandate_detail/${ref.id}") {
                            // Removing the form from the back stack means Back from the detail
                            // screen skips it. This relies on the form having been reached through
                            // the "create_mandate" route.
                            popUpTo("create_mandate") { inclusive = true }
                        }
                    }
                    .addOnFailureListener { e ->
                        loading = false
                        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            } catch (e: Exception) {
                loading = false
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Create Mandate") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("Customer Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                mobile, { mobile = it }, label = { Text("Mobile Number") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            OutlinedTextField(
                amount, { amount = it }, label = { Text("Amount") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                tenure, { tenure = it }, label = { Text("Tenure (instalments)") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Frequency: $frequency")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    listOf("MONTHLY", "WEEKLY").forEach { f ->
                        DropdownMenuItem(text = { Text(f) }, onClick = { frequency = f; expanded = false })
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Button(onClick = { submit() }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                // The spinner replaces the label while loading, and the disabled state stops a
                // second submit during that time.
                if (loading) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Create Mandate")
            }
        }
    }
}
