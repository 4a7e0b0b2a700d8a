package com.zenrezo.defendzo

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.razorpay.Checkout
import com.zenrezo.defendzo.api.ApiClient
import com.zenrezo.defendzo.ui.theme.DefendzoTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A dealer account signed in, with the app's nav graph started at [route]; returns the uid. */
private fun AndroidComposeTestRule<*, ComponentActivity>.openAsDealer(route: String): String {
    // Ui.account signs out after creating the account, so the dealer is signed in again before the
    // graph is composed.
    val uid = Ui.account("dealer")
    FirebaseAuth.getInstance().signInWithEmailAndPassword("dealer@test.in", "secret1")
    setContent { DefendzoTheme { DefendzoAppNavigation(startDestination = route) } }
    return uid
}

/** The B2C services: grid, recharge and bill forms through the backend, histories, earnings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ServicesTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Each test gets a fresh backend on a free port, and start clears the records left by any
     * earlier test.
     */
    @Before fun up() { ApiClient.baseUrl = "http://127.0.0.1:${BackendStandIn.start()}/" }
    @After fun down() = BackendStandIn.stop()

    /**
     * Goes back to the grid and waits for its title, so the next click finds the grid's items.
     */
    private fun back() { rule.activity.onBackPressedDispatcher.onBackPressed(); rule.see("B2C Services") }

    @Test fun gridOpensEachServiceRoute() {
        rule.openAsDealer("b2c_services")
        listOf("Mobile Recharge" to "Enter Mobile Number", "Postpaid" to "Postpaid Bill Payment", "DTH" to "DTH Recharge",
            "Electricity" to "Electricity Bill", "FASTag" to "FASTag Recharge", "Gas" to "Gas Cylinder Booking",
            "Loan Repayment" to "Enter Loan Number", "Insurance" to "Insurance Premium", "AEPS" to "Enter Aadhaar Number",
            "Wallet Topup" to "Amount (₹)", "Wallet History" to "Wallet Balance: ₹0", "Recharge History" to "No Recharges Found",
            "Upcoming Recharges" to "No Recharges Found", "Earnings" to "Earning Dashboard Coming Soon").forEach { (item, shown) ->
            Ui.click(rule, item)
            // Each route must show its own text and the grid's title must be gone, so a tap that
            // stays on the grid fails the test here.
            rule.see(shown, gone = "B2C Services")
            back()
        }
    }

    @Test fun rechargeSentKeptPendingOrPaidAndListed() {
        val uid = rule.openAsDealer("b2c_services")
        // This is another user's pending recharge, which neither history screen may list.
        Ui.db.collection("recharge_history").add(mapOf("uid" to "someoneElse", "mobile" to "9111111111", "operator" to "VI",
            "amount" to "99", "type" to "prepaid", "status" to "PENDING", "timestamp" to 1L))
        Ui.click(rule, "Mobile Recharge")
        Ui.click(rule, "Recharge Now")
        // The empty form is refused before any request, which the empty record list below
        // confirms.
        assertEquals("Please fill all fields", Ui.toast())
        Ui.click(rule, "Select Operator")
        Ui.click(rule, "AIRTEL")
        Ui.type(rule, "Enter Mobile Number", "9876543210")
        Ui.type(rule, "Amount", "199")
        assertTrue(BackendStandIn.recharges.isEmpty())
        Ui.click(rule, "Recharge Now")
        rule.waitUntil(5_000) { Ui.idle(); Ui.toast() == "Recharge pending: payment not received" }
        // Exactly one request was made; it carries the type, operator, number, amount and the
        // signed-in uid, all as strings.
        assertEquals(listOf(mapOf("type" to "prepaid", "operator" to "AIRTEL", "number" to "9876543210", "amount" to "199",
            "uid" to uid)), BackendStandIn.recharges)
        BackendStandIn.payRecharges = true
        Ui.click(rule, "Recharge Now")
        rule.waitUntil(5_000) { Ui.idle(); Ui.toast() == "Recharge successful" }
        val mine = Ui.docs("recharge_history").filter { it.getString("uid") == uid }
        // One history record is stored per attempt, both for this uid: the first as PENDING and
        // the second as SUCCESS.
        assertEquals(listOf("PENDING", "SUCCESS"), mine.mapNotNull { it.getString("status") }.sorted())
        assertTrue(mine.all { it.getString("mobile") == "9876543210" && it.getString("operator") == "AIRTEL"
            && it.getString("amount") == "199" && it.getString("type") == "prepaid" })
        back()
        Ui.click(rule, "Recharge History")
        rule.see("Status: PENDING")
        rule.see("Status: SUCCESS")
        // texts() joins the texts of every window, so this substring check would catch the other
        // user's number anywhere on the screen.
        assertTrue("9111111111" !in rule.texts())
        back()
        Ui.click(rule, "Upcoming Recharges")
        // Upcoming Recharges lists only this user's pending recharges, so SUCCESS must be gone
        // while PENDING shows.
        rule.see("Status: PENDING", gone = "Status: SUCCESS")
        assertTrue("9876543210" in rule.texts() && "9111111111" !in rule.texts())
    }

    @Test fun eachBillRouteSendsItsType() {
        rule.openAsDealer("b2c_services")
        val routes = listOf(Triple("Postpaid", "JIO POSTPAID", "postpaid"), Triple("DTH", "DISH TV", "dth"),
            Triple("Electricity", "BSES", "electricity"), Triple("FASTag", "HDFC FASTAG", "fastag"), Triple("Gas", "HP GAS", "gas"),
            Triple("Loan Repayment", "MUTHOOT", "loan"), Triple("Insurance", "LIC", "insurance"), Triple("AEPS", "SBI", "aeps"))
        routes.forEach { (item, operator, _) ->
            Ui.click(rule, item)
            Ui.click(rule, "Select Operator")
            Ui.click(rule, operator)
            // Each route labels its number field differently, so the field is found as the
            // editable node whose label contains "Enter".
            rule.onNode(hasSetTextAction() and hasText("Enter", substring = true)).performTextInput("12345")
            Ui.type(rule, "Amount", "500")
            Ui.click(rule, "Recharge Now")
            // Waits until the last recorded request names this operator, so that the route's
            // request has arrived before going back.
            rule.waitUntil(5_000) { Ui.idle(); BackendStandIn.recharges.lastOrNull()?.get("operator") == operator }
            back()
        }
        // The recorded types must follow the route order exactly, one request per route.
        assertEquals(routes.map { it.third }, BackendStandIn.recharges.map { it["type"] })
    }

    @Test fun earningDashboardUnderItsOtherSpelling() {
        rule.openAsDealer("earnings_dashboard")
        // see matches substrings of the joined texts, so this needs the "Coming Soon" text
        // followed directly by a text that starts with "Earning Dashboard".
        rule.see("Earning Dashboard Coming Soon|Earning Dashboard")
    }
}

/** Wallet top-up through Razorpay Checkout, which answers to MainActivity, and the wallet history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class WalletTest {
    /**
     * MainActivity opens on its login screen, which Ui.signIn waits for before it creates and
     * signs in the dealer.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun topupFailsUnpaidThenCreditsWalletAndHistoryShowsIt() {
        // The dealer starts with a wallet balance of 100.
        val uid = Ui.signIn(rule, "dealer", mapOf("wallet_balance" to 100L))
        val txns = Ui.db.collection("wallet_transactions")
        // One earlier credit belongs to this user and one to another user; the history must show
        // the first and not the second.
        txns.add(mapOf("uid" to uid, "amount" to 100L, "type" to "CREDIT", "status" to "SUCCESS", "timestamp" to 1L))
        txns.add(mapOf("uid" to "someoneElse", "amount" to 70L, "type" to "CREDIT", "status" to "SUCCESS", "timestamp" to 2L))
        // The test waits for the dashboard after login before replacing the content.
        rule.see("🔥 SPECIAL OFFERS")
        // No dashboard menu leads to b2c_services: start the app's nav graph there in this activity.
        rule.activity.setContent { DefendzoTheme { DefendzoAppNavigation(startDestination = "b2c_services") } }
        Ui.click(rule, "Wallet Topup")
        Ui.type(rule, "Amount (₹)", "250")
        Ui.click(rule, "Pay")
        // With no payment id set, the payment fails, the balance stays at 100 and no transaction
        // is added to the two seeded ones.
        assertEquals("❌ Payment Failed", Ui.toast())
        assertEquals(100L, Ui.doc("users/$uid").getLong("wallet_balance"))
        assertEquals(2, Ui.docs("wallet_transactions").size)
        // Paid, but the wallet cannot be read: the failure is shown and nothing is credited.
        Ui.db.testFailure = "UNAVAILABLE"
        Checkout.testPaymentId = "pay_0"
        Ui.click(rule, "Pay")
        // The message of the Firestore failure reaches the toast, and no transaction is written.
        assertEquals("Failed: UNAVAILABLE", Ui.toast())
        Ui.db.testFailure = null
        assertEquals(2, Ui.docs("wallet_transactions").size)
        Checkout.testPaymentId = "pay_1"
        Ui.click(rule, "Pay")
        assertEquals("₹250 Added To Wallet", Ui.toast())
        // Checkout takes the amount in paise: ₹250 × 100 = 25000.
        assertEquals(25000, Checkout.lastOptions!!.getInt("amount"))
        // The balance is 100 + 250 = 350.
        assertEquals(350L, Ui.doc("users/$uid").getLong("wallet_balance"))
        // Only the new credit has a txn_id; the two seeded transactions have none.
        val txn = Ui.docs("wallet_transactions").single { it.getString("txn_id") != null }
        assertEquals(listOf(uid, 250L, "CREDIT", "SUCCESS", "pay_1"), listOf("uid", "amount", "type", "status", "txn_id").map { txn.get(it) })
        rule.activity.onBackPressedDispatcher.onBackPressed()
        Ui.click(rule, "Wallet History")
        // The balance, the new credit's amount, its type, its status and the date label must
        // appear as adjacent texts in this order.
        rule.see("Wallet Balance: ₹350|₹250|Type: CREDIT|Status: SUCCESS|Date: ")
        // "|₹100|" matches only a whole text, which is the seeded credit; the other user's ₹70
        // must not appear.
        rule.see("|₹100|", gone = "₹70")
        // A spend between the app's read of the wallet and its credit is kept: 350 - 50 + 100.
        MainActivity.pendingWalletTopup = 100L
        rule.runOnUiThread {
            rule.activity.onPaymentSuccess("pay_2")
            Ui.db.document("users/$uid").update("wallet_balance", 300L)
        }
        Ui.idle()
        // The result is 400 only if the credit lands on the balance of 300; crediting the 350 read
        // earlier would give 450.
        assertEquals(400L, Ui.doc("users/$uid").getLong("wallet_balance"))
    }
}
