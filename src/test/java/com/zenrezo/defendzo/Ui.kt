package com.zenrezo.defendzo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/** Test steps shared by the tests and the start: accounts as an admin makes them, and the login screen. */
object Ui {
    fun account(role: String, email: String = "$role@test.in", password: String = "secret1", extra: Map<String, Any> = emptyMap()): String {
        val auth = FirebaseAuth.getInstance()
        val uid = auth.createUserWithEmailAndPassword(email, password).result.user!!.uid
        auth.signOut()
        val name = role.replaceFirstChar { it.uppercase() } + " One"
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .set(mapOf("name" to name, "email" to email, "role" to role) + extra)
        return uid
    }

    fun login(rule: ComposeTestRule, email: String, password: String) {
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        rule.onNode(hasClickAction() and hasText("Login")).performClick()
        rule.waitForIdle()
    }
}
