/*
 * Asks Firebase Authentication to email a password reset link to the address typed in. The button
 * trims the address and refuses an empty one with a toast. It then sets isLoading, which disables
 * the button until the request finishes. On success it shows a toast and pops back to the previous
 * screen; on failure it shows the error message and stays, so the user can correct the address.
 */
package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(navController: NavController) {
    val context = LocalContext.current
    // Raw field text; only a trimmed copy is sent.
    var email by remember { mutableStateOf("") }
    // Feeds the button's enabled flag, so repeated taps during a request don't send several reset
    // emails.
    var isLoading by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Forgot Password") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(20.dp).fillMaxSize()) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = {
                    val mail = email.trim()
                    if (mail.isEmpty()) {
                        Toast.makeText(context, "Please enter your email", Toast.LENGTH_SHORT).show()
                        // return@Button leaves only the onClick lambda; isLoading is untouched, so
                        // the button stays enabled.
                        return@Button
                    }
                    isLoading = true
                    FirebaseAuth.getInstance().sendPasswordResetEmail(mail)
                        .addOnSuccessListener {
                            isLoading = false
                            Toast.makeText(context, "Reset link sent to $mail", Toast.LENGTH_SHORT).show()
                            // Pops after the toast; the toast still shows after the screen leaves,
                            // since it isn't drawn inside this composable.
                            navController.popBackStack()
                        }
                        .addOnFailureListener { e ->
                            isLoading = false
                            // Falls back to a fixed message when the exception carries none.
                            Toast.makeText(context, e.message ?: "Failed to send reset link", Toast.LENGTH_SHORT).show()
                        }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                Text("Send Reset Link")
            }
        }
    }
}
