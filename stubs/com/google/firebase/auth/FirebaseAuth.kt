// Stand-in for Firebase Authentication: a plain email + password sign-in over an in-memory account store shared by
// all FirebaseApps; each app keeps its own signed-in user. Password-reset mails are only recorded.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.randomId

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult internal constructor(val user: FirebaseUser?)

internal class Account(val uid: String, val email: String, var password: String)

internal class Accounts {
    val byEmail = HashMap<String, Account>()
    val sentResetEmails = mutableListOf<String>()
}

private const val WEAK_PASSWORD = "The given password is invalid. [ Password should be at least 6 characters ]"
private const val NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted."

/**
 * Each returned Task is already finished, unlike Firebase Authentication, whose tasks complete
 * later after a network round trip.
 */
private fun <T> attempt(lock: Any, block: () -> T?): Task<T> = synchronized(lock) {
    try {
        Tasks.forResult<T>(block())
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }
}

class FirebaseUser internal constructor(private val account: Account, private val accounts: Accounts) {
    val uid: String get() = account.uid
    val email: String? get() = account.email

    fun updatePassword(password: String): Task<Void> = attempt(accounts) {
        if (password.length < 6) throw FirebaseAuthException(WEAK_PASSWORD)
        account.password = password
        null
    }
}

class FirebaseAuth private constructor(private val accounts: Accounts) {
    /**
     * The signed-in user is held only in memory, unlike Firebase Authentication, which keeps it on
     * disk across process restarts.
     */
    @Volatile var currentUser: FirebaseUser? = null
        private set

    // Test hook: every address a reset mail was "sent" to, in order.
    val sentPasswordResetEmails: List<String> get() = synchronized(accounts) { accounts.sentResetEmails.toList() }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt(accounts) {
        val key = email.lowercase()
        if (!key.contains('@')) throw FirebaseAuthException("The email address is badly formatted.")
        if (password.length < 6) throw FirebaseAuthException(WEAK_PASSWORD)
        if (key in accounts.byEmail) throw FirebaseAuthException("The email address is already in use by another account.")
        signIn(Account(randomId(28), key, password).also { accounts.byEmail[key] = it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt(accounts) {
        val account = accounts.byEmail[email.lowercase()] ?: throw FirebaseAuthException(NO_USER)
        if (account.password != password) throw FirebaseAuthException("The password is invalid or the user does not have a password.")
        signIn(account)
    }

    fun signOut() {
        currentUser = null
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = attempt(accounts) {
        val key = email.lowercase()
        if (key !in accounts.byEmail) throw FirebaseAuthException(NO_USER)
        accounts.sentResetEmails += key
        null
    }

    private fun signIn(account: Account): AuthResult = AuthResult(FirebaseUser(account, accounts).also { currentUser = it })

    companion object {
        @JvmStatic fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(app.components) {
            app.components.getOrPut("auth") { FirebaseAuth(FirebaseApp.shared("accounts") { Accounts() }) } as FirebaseAuth
        }
    }
}
