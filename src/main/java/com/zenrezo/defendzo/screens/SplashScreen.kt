package com.zenrezo.defendzo.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Start screen: nobody signed in goes to login, a signed-in user goes to the dashboard of their role.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            navController.navigate("login") { popUpTo("splash") { inclusive = true } }
        } else {
            openDashboard(navController, context, user.uid, "splash")
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Defendzo") }) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Defendzo", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * The sign-in result: reads users/{uid}, saves dealerId, dealer_name and frp_email into
 * "defendzo_prefs", then opens the dashboard of the user's role, popping popRoute (inclusive).
 * No users document or an unknown role signs out and goes to login.
 */
fun openDashboard(navController: NavController, context: Context, uid: String, popRoute: String) {
    val auth = FirebaseAuth.getInstance()

    fun backToLogin(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        auth.signOut()
        navController.navigate("login") { popUpTo(popRoute) { inclusive = true } }
    }

    FirebaseFirestore.getInstance().collection("users").document(uid).get()
        .addOnSuccessListener { doc ->
            if (!doc.exists()) {
                backToLogin("Account not found")
                return@addOnSuccessListener
            }
            val route = when (doc.getString("role")) {
                "admin" -> "admin_dashboard"
                "distributor" -> "distributor_dashboard"
                "dealer" -> "dealer_dashboard"
                "customer" -> "customer_dashboard"
                else -> null
            }
            if (route == null) {
                backToLogin("Unknown role")
                return@addOnSuccessListener
            }
            context.getSharedPreferences("defendzo_prefs", Context.MODE_PRIVATE).edit()
                .putString("dealerId", uid)
                .putString("dealer_name", doc.getString("name") ?: "")
                .putString("frp_email", doc.getString("frp_email") ?: "")
                .apply()
            navController.navigate(route) { popUpTo(popRoute) { inclusive = true } }
        }
        .addOnFailureListener { e ->
            backToLogin(e.message ?: "Account not found")
        }
}
