package com.zenrezo.defendzo.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    val uid = auth.currentUser?.uid ?: ""

    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf(auth.currentUser?.email ?: "") }
    var mobile by remember { mutableStateOf("") }
    var shopName by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var frpEmail by remember { mutableStateOf("") }

    LaunchedEffect(uid) {
        if (uid.isEmpty()) return@LaunchedEffect
        db.collection("users").document(uid).get().addOnSuccessListener { doc ->
            name = doc.getString("name") ?: ""
            email = doc.getString("email") ?: email
            mobile = doc.getString("mobile") ?: ""
            shopName = doc.getString("shop_name") ?: ""
            city = doc.getString("city") ?: ""
            frpEmail = doc.getString("frp_email") ?: ""
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Profile") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(20.dp).fillMaxSize().verticalScroll(rememberScrollState())) {
            OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, {}, label = { Text("Email") }, readOnly = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(mobile, { mobile = it }, label = { Text("Mobile") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(shopName, { shopName = it }, label = { Text("Shop Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(city, { city = it }, label = { Text("City") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(frpEmail, { frpEmail = it }, label = { Text("FRP Email") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = {
                    if (uid.isEmpty()) return@Button
                    val data = mapOf<String, Any?>(
                        "name" to name.trim(),
                        "mobile" to mobile.trim(),
                        "shop_name" to shopName.trim(),
                        "city" to city.trim(),
                        "frp_email" to frpEmail.trim()
                    )
                    db.collection("users").document(uid).update(data)
                        .addOnSuccessListener { Toast.makeText(context, "Profile updated", Toast.LENGTH_SHORT).show() }
                        .addOnFailureListener { e -> Toast.makeText(context, e.message ?: "Update failed", Toast.LENGTH_SHORT).show() }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { navController.navigate("change_password_screen") }, modifier = Modifier.fillMaxWidth()) {
                Text("Change Password")
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    auth.signOut()
                    navController.navigate("login") { popUpTo(0) }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Logout") }
        }
    }
}
