/*
 * Runs MainActivity through ActivityScenario and drives the sign-in flows with an empty compose
 * rule, which attaches to whatever activity is launched. Each test creates the accounts it needs
 * through Ui.account, which leaves no one signed in. A test then either signs in before launch to
 * check the role dashboards, or types into the login, signup, forgot-password and profile screens.
 * Results are read back from FirebaseAuth, users documents, SharedPreferences and toasts. Every
 * scenario a test launches is kept in a list so that the @After step closes it.
 */
package com.zenrezo.defendzo

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.zenrezo.defendzo.ui.theme.DefendzoTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Start, login, signup, forgot/change password, profile and logout, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * As a getter, this fetches the instance again on each read.
     */
    private val auth get() = FirebaseAuth.getInstance()

    private val opened = mutableListOf<ActivityScenario<*>>()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { opened += it }
    @After fun close() = opened.run { forEach { it.close() }; clear() }

    private fun see(text: String) =
        rule.waitUntil(5_000) { Ui.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The caller must already be on the signup screen; the step ends on the dealer dashboard that
     * a new account lands on.
     */
    private fun signUp(email: String) {
        Ui.type(rule, "Name", "Ravi")
        Ui.type(rule, "Email", email)
        Ui.type(rule, "Mobile", "9876543210")
        Ui.type(rule, "Password", "secret1")
        Ui.click(rule, "Sign Up")
        see("Dealer Dashboard")
    }

    @Test fun splashOpensTheDashboardOfEachRoleAndSavesPrefs() {
        val titles = mapOf("admin" to "Admin Panel", "distributor" to "Distributor Panel",
            "dealer" to "Dealer Dashboard", "customer" to "My EMI Details")
        for ((role, title) in titles) {
            // frp_email is stored on the user so the test can check that it is copied into the
            // prefs.
            val uid = Ui.account(role, extra = mapOf("frp_email" to "frp@$role.in"))
            // The user is signed in before launch, so the start screen should route straight to
            // that role's dashboard.
            auth.signInWithEmailAndPassword("$role@test.in", "secret1")
            // use closes each activity before the next role's account is created and signed in.
            ActivityScenario.launch(MainActivity::class.java).use {
                see(title)
                val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("defendzo_prefs", Context.MODE_PRIVATE)
                // dealerId holds the uid for every role, not only for dealers.
                assertEquals(listOf(uid, Ui.doc("users/$uid").getString("name"), "frp@$role.in"),
                    listOf("dealerId", "dealer_name", "frp_email").map { prefs.getString(it, null) })
            }
        }
    }

    @Test fun loginOpensTheDashboard() {
        launch()
        Ui.signIn(rule, "distributor")
        see("Distributor Panel")
    }

    @Test fun loginRefusesAnEmptyFieldAndAWrongPassword() {
        launch()
        see("Forgot password?")
        Ui.account("dealer")
        Ui.type(rule, "Email", "dealer@test.in")
        // Only the email has been typed, so the login is refused on the screen.
        Ui.click(rule, "Login")
        assertEquals("Please enter email and password", Ui.toast())
        Ui.type(rule, "Password", "wrong12")
        Ui.click(rule, "Login")
        assertEquals("The password is invalid or the user does not have a password.", Ui.toast())
        assertNull(auth.currentUser)
        // After both refusals the login screen is still shown and no one is signed in.
        rule.onNode(hasClickAction() and hasText("Login")).assertExists()
    }

    @Test fun signupMakesADealerWithTheDistributorWhenGiven() {
        launch()
        see("Forgot password?")
        Ui.click(rule, "Create account")
        signUp("ravi@test.in")
        // The first activity is closed here, so the second signup runs in the only open activity.
        close()
        val plain = Ui.doc("users/${auth.currentUser!!.uid}")
        // A plain signup gives a dealer with 0 available keys and no distributorId.
        assertEquals(listOf("Ravi", "ravi@test.in", "9876543210", "dealer", 0L, null),
            listOf("name", "email", "mobile", "role", "available_keys", "distributorId").map { plain.get(it) })

        // No screen links to signup/{distributorUid}; it is entered as a start route.
        ActivityScenario.launch(ComponentActivity::class.java).also { opened += it }.onActivity {
            // The path segment dist42 of the start route is expected to become the new dealer's
            // distributorId.
            it.setContent { DefendzoTheme { DefendzoAppNavigation("signup/dist42") } }
        }
        // signUp waits for the dashboard, so the account and its document exist before they are
        // read.
        signUp("mohan@test.in")
        val withDistributor = Ui.doc("users/${auth.currentUser!!.uid}")
        assertEquals(listOf("mohan@test.in", "dealer", "dist42"),
            listOf("email", "role", "distributorId").map { withDistributor.get(it) })
    }

    @Test fun forgotPasswordSendsTheResetMail() {
        launch()
        see("Forgot password?")
        Ui.account("dealer")
        Ui.click(rule, "Forgot password?")
        Ui.click(rule, "Send Reset Link")
        assertEquals("Please enter your email", Ui.toast())
        Ui.type(rule, "Email", "dealer@test.in")
        Ui.click(rule, "Send Reset Link")
        assertEquals(listOf("dealer@test.in"), auth.sentPasswordResetEmails)
        // After the mail is sent, the screen returns to login.
        see("Forgot password?")
    }

    private fun openProfile() {
        see("Dealer Dashboard")
        Ui.click(rule, "Update Profile")
        // Waits until an editable field holds the user's name, which shows that the profile has
        // loaded from Firestore before typing starts.
        rule.waitUntil(5_000) { Ui.idle(); rule.onAllNodes(hasSetTextAction() and hasText("Dealer One")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun profileEditIsSaved() {
        launch()
        val uid = Ui.signIn(rule, "dealer")
        openProfile()
        Ui.type(rule, "City", "Pune")
        Ui.type(rule, "Shop Name", "Ravi Mobiles")
        Ui.click(rule, "Save")
        val user = Ui.doc("users/$uid")
        assertEquals(listOf("Dealer One", "Pune", "Ravi Mobiles"), listOf("name", "city", "shop_name").map { user.getString(it) })
    }

    @Test fun changedPasswordSignsInAfterLogout() {
        launch()
        Ui.signIn(rule, "dealer")
        openProfile()
        Ui.click(rule, "Change Password")
        Ui.type(rule, "New Password", "newpass1")
        // The confirmation is one character short: "newpass" against "newpass1".
        Ui.type(rule, "Confirm Password", "newpass")
        Ui.click(rule, "Update Password")
        assertEquals("Passwords do not match", Ui.toast())
        // performTextInput appends, so typing "1" turns the confirmation into "newpass1".
        Ui.type(rule, "Confirm Password", "1")
        Ui.click(rule, "Update Password")
        assertEquals("Password updated", Ui.toast())
        Ui.click(rule, "Logout")
        see("Forgot password?")
        assertNull(auth.currentUser)
        Ui.login(rule, "dealer@test.in", "newpass1")
        see("Dealer Dashboard")
    }
}
