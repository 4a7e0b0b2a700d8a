/*
 * Collects six KYC fields and posts them to the backend through a Retrofit KycApi. When the
 * backend reports success, it writes the returned account id onto the signed-in user's document.
 * The form values live in delegated Compose vars. submit validates them, builds the request body
 * and launches a coroutine that awaits the call and reports each outcome with a toast. The loading
 * flag disables the button and changes its label from the launch until that coroutine ends.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zenrezo.defendzo.api.ApiClient
import com.zenrezo.defendzo.api.KycApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.await

/**
 * The dealer's KYC form: sends the details to the backend's create-subaccount and, when it
 * answers with an account id, stores it as users/{uid}.kyc_account_id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KycRequestPage(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    // An empty string when no user is signed in.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var pan by remember { mutableStateOf("") }
    var accountNumber by remember { mutableStateOf("") }
    var ifsc by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    // A local function recreated on each recomposition, so it reads the current field values when
    // called.
    fun submit() {
        // Any blank field, including one holding only spaces, stops the submit before anything is
        // sent.
        if (listOf(name, email, mobile, pan, accountNumber, ifsc).any { it.isBlank() }) {
            Toast.makeText(context, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }
        // Values are trimmed, and PAN and IFSC are also upper-cased, so " abcde1234f " is sent as
        // "ABCDE1234F".
        val body = mapOf(
            "name" to name.trim(),
            "email" to email.trim(),
            "mobile" to mobile.trim(),
            "pan" to pan.trim().uppercase(),
            "account_number" to accountNumber.trim(),
            "ifsc" to ifsc.trim().uppercase()
        )
        // Set before launching so the button stays disabled for the whole request.
        loading = true
        // On the main thread, so the answer is handled there under any composition dispatcher.
        scope.launch(Dispatchers.Main) {
            try {
                // retrofit2's await suspends until the call completes and throws on a network
                // error or a non-2xx response, and the catch below reports either one.
                val res = ApiClient.retrofit.create(KycApi::class.java).doKyc(body).await()
                if (res.success) {
                    // The Firestore update is not awaited, so the toast appears without waiting
                    // for the write to finish.
                    db.collection("users").document(uid).update("kyc_account_id", res.account_id)
                    Toast.makeText(context, "KYC submitted: ${res.account_id}", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "KYC failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "KYC failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            // Runs after the try/catch on every path, since every exception is caught above, so
            // the button is re-enabled.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("KYC Request") },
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
            OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(mobile, { mobile = it }, label = { Text("Mobile") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(pan, { pan = it }, label = { Text("PAN") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(accountNumber, { accountNumber = it }, label = { Text("Account Number") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(ifsc, { ifsc = it }, label = { Text("IFSC") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(20.dp))
            Button(onClick = { submit() }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                // The label shows that a request is running while loading is true.
                Text(if (loading) "Submitting..." else "Submit KYC")
            }
        }
    }
}
