/*
 * Shared test steps: creating accounts as an admin would, typing and clicking by label, draining
 * the main looper, and reading toasts and Firestore documents. Two ComposeTestRule extensions add
 * a joined view of every visible text and a wait on it. Steps that touch the screen scroll to the
 * node where possible, then settle the looper and Compose before returning, so the next step sees
 * the result. Reads take the task's result at once, with no wait.
 */
package com.zenrezo.defendzo

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test steps shared by the tests and the start: accounts as an admin makes them, the login screen, reads. */
object Ui {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /**
     * Creates the auth user and signs out, then writes users/{uid} with a name such as "Dealer
     * One"; Map plus keeps the right side, so extra overrides the base fields on a clash.
     */
    fun account(role: String, email: String = "$role@test.in", password: String = "secret1", extra: Map<String, Any> = emptyMap()): String {
        val auth = FirebaseAuth.getInstance()
        val uid = auth.createUserWithEmailAndPassword(email, password).result.user!!.uid
        auth.signOut()
        val name = role.replaceFirstChar { it.uppercase() } + " One"
        db.collection("users").document(uid).set(mapOf("name" to name, "email" to email, "role" to role) + extra)
        return uid
    }

    fun login(rule: ComposeTestRule, email: String, password: String) {
        type(rule, "Email", email)
        type(rule, "Password", password)
        click(rule, "Login")
    }

    /** A new account of that role, signed in through the login screen; returns its uid. */
    fun signIn(rule: ComposeTestRule, role: String, extra: Map<String, Any> = emptyMap()): String {
        // Waits for the login screen before creating the account, so the typing lands on its
        // fields.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Forgot password?")).fetchSemanticsNodes().isNotEmpty() }
        val uid = account(role, extra = extra)
        login(rule, "$role@test.in", "secret1")
        return uid
    }

    fun type(rule: ComposeTestRule, label: String, value: String) {
        // performScrollTo fails on a node that is not inside a scrollable container; runCatching
        // ignores that, so the same step works on screens that do not scroll, and performTextInput
        // appends to any text already there.
        rule.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextInput(value)
        rule.waitForIdle()
    }

    fun click(rule: ComposeTestRule, text: String) {
        rule.onNode(hasClickAction() and hasText(text)).apply { runCatching { performScrollTo() } }.performClick()
        // Idling first runs the work the click posted to the main looper, and waitForIdle then
        // lets Compose recompose.
        idle()
        rule.waitForIdle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Toasts are not cleared between steps, so after a step that shows no toast this still returns
     * the previous one.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun doc(path: String): DocumentSnapshot = db.document(path).get().result

    fun docs(collection: String): List<DocumentSnapshot> = db.collection(collection).get().result.documents
}

/** The texts on the screen, in every window, joined with "|". */
fun ComposeTestRule.texts(): String {
    // Walks the unmerged tree from each root, one root per window, so dialogs and popups are
    // included; each item in a Text list becomes one entry.
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out.joinToString("|")
}

/** Waits until the screen shows [text] (and no longer shows [gone]). */
fun ComposeTestRule.see(text: String, gone: String? = null) = try {
    // text and gone are matched as substrings of the joined string, so a "|" inside them spans
    // adjacent texts.
    waitUntil(5_000) { Ui.idle(); texts().let { text in it && (gone == null || gone !in it) } }
} catch (e: Throwable) {
    // Any failure, a timeout included, is rethrown together with the current texts to show what
    // was on screen instead.
    throw AssertionError("\"$text\" not shown in: ${texts()}")
}
