/*
 * Holds the form that every recharge and bill screen shares. A read-only operator dropdown, a
 * number field and an amount field feed one button. That button posts the values to the backend
 * through ApiClient and RechargeApi, then records the answer in Firestore. Field values are
 * delegated remembered state. loading is kept as a MutableState object so the button's coroutine
 * can clear it and RechargeButtonContent can read it. The history entry is added only after the
 * call returns an answer, so a failed call leaves no recharge_history entry.
 */
package com.zenrezo.defendzo.recharge

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zenrezo.defendzo.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.await

/**
 * The form every recharge and bill screen shares: operator, number and amount are sent to the
 * backend's mobile-recharge with the screen's type, and the answer is kept in recharge_history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RechargeBaseScreen(title: String, operators: List<String>, hint: String, type: String) {
    // The context is captured once and used for toasts both in the click handler and later inside
    // the coroutine.
    val context = LocalContext.current
    // This scope belongs to this composition, so leaving the screen cancels a request that is
    // still running.
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()

    // operator changes only when a menu item is picked, because its field ignores typing. It
    // starts empty, which the submit check rejects.
    var operator by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    var number by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // loading is held as the state object itself, not delegated, so the holder can be passed whole
    // to RechargeButtonContent and cleared from the coroutine's finally block.
    val loading = remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // onExpandedChange receives the toggled value when the anchor field is tapped, which
            // opens or closes the menu.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = it }
            ) {
                // The empty onValueChange and readOnly together mean the only way to set operator
                // is to pick from the list.
                OutlinedTextField(
                    value = operator,
                    onValueChange = {},
                    label = { Text("Select Operator") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                    readOnly = true
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Each entry of operators becomes one menu item. Picking an item stores its
                    // text and closes the menu.
                    operators.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item) },
                            onClick = {
                                operator = item
                                expanded = false
                            }
                        )
                    }
                }
            }

            // The text is trimmed on every change, so a space typed at either end is dropped at
            // once: " 98765 " becomes "98765".
            OutlinedTextField(
                value = number,
                onValueChange = { number = it.trim() },
                label = { Text(hint) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            // Only digits and dots survive, so "1,00a.5" becomes "100.5". Several dots, as in
            // "1.2.3", pass through unchanged, and the text is sent as typed.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' } },
                label = { Text("Amount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            // The button is disabled while loading is true, so a second tap cannot start a second
            // request.
            Button(
                onClick = {
                    if (operator.isEmpty() || number.isEmpty() || amount.isEmpty()) {
                        // Any empty field stops the submit here, before the loading flag is set or
                        // any request is made.
                        Toast.makeText(context, "Please fill all fields", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                    val op = operator
                    val mobile = number
                    val value = amount
                    loading.value = true
                    // On the main thread, so the answer is handled there under any composition
                    // dispatcher.
                    scope.launch(Dispatchers.Main) {
                        try {
                            // ApiClient.retrofit builds a new Retrofit on every read, so a changed
                            // baseUrl takes effect on the next submit.
                            val api = ApiClient.retrofit.create(RechargeApi::class.java)
                            // The request is sent as a plain map whose type comes from the calling
                            // screen. retrofit2's await suspends until the call ends and throws on
                            // an HTTP error or a missing body, which sends control to the catch
                            // block.
                            val response = api.recharge(
                                mapOf(
                                    "type" to type,
                                    "operator" to op,
                                    "number" to mobile,
                                    "amount" to value,
                                    "uid" to uid
                                )
                            ).await()
                            // Amount stays text, as RechargeItem reads it.
                            db.collection("recharge_history").add(
                                mapOf(
                                    "uid" to uid,
                                    "mobile" to mobile,
                                    "operator" to op,
                                    "amount" to value,
                                    "type" to type,
                                    "status" to response.status,
                                    "timestamp" to System.currentTimeMillis()
                                )
                            )
                            // The backend's own message is shown to the user; the stored status is
                            // not shown here.
                            Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            // Every failure ends here, including network, HTTP and parsing errors.
                            // The user sees the exception's message, and no history entry is
                            // written.
                            Toast.makeText(context, "Recharge failed: ${e.message}", Toast.LENGTH_LONG).show()
                        } finally {
                            // The finally block re-enables the button whether the request
                            // succeeded or failed.
                            loading.value = false
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
            ) {
                // The content that RechargeButtonContent builds from the loading holder is invoked
                // with this button's row scope as its receiver.
                RechargeButtonContent(loading).invoke(this)
            }
        }
    }
}
