package com.zenrezo.defendzo

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.zenrezo.defendzo.api.ApiClient
import com.zenrezo.defendzo.ui.theme.DefendzoTheme
import com.zenrezo.defenzo.ui.utils.KeyManagement
import com.zenrezo.defenzo.utils.CustomerManagement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mandates and KYC through the backend, and the key and customer calls of the defenzo utilities. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MandateKycTest {
    /**
     * The rule composes into a bare ComponentActivity, so each UI test sets its own content
     * through open instead of running MainActivity's start screen.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private var port = 0

    @Before fun up() { port = BackendStandIn.start(); ApiClient.baseUrl = "http://127.0.0.1:$port/" }
    @After fun down() = BackendStandIn.stop()

    /**
     * Ui.account leaves no one signed in, so the dealer is signed in again before composing, which
     * gives the screen a current user; the uid is returned for the dealer_id checks.
     */
    private fun open(route: String): String {
        val uid = Ui.account("dealer")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dealer@test.in", "secret1")
        rule.setContent { DefendzoTheme { DefendzoAppNavigation(startDestination = route) } }
        return uid
    }

    /**
     * Polls for up to five seconds; idling the main looper on each round lets posted Firestore
     * results reach the composition before the nodes are fetched.
     */
    private fun see(text: String) = rule.waitUntil(5_000) { Ui.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * This is the counterpart of see, waiting until no node carries the text, such as after a
     * search filter or for another dealer's mandate.
     */
    private fun gone(text: String) = rule.waitUntil(5_000) { Ui.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun mandateCreatedListedSearchedAndOpened() {
        val uid = open("mandate_list")
        // m1 belongs to this dealer and m2 to another dealer; the list must show m1 only, which is
        // checked after coming back from the detail screen.
        Ui.db.document("mandates/m1").set(mapOf("id" to "m1", "name" to "Asha Rao", "mobile" to "9000000001", "amount" to "6000",
            "tenure" to "6", "frequency" to "MONTHLY", "link" to "", "status" to "ACTIVE", "dealer_id" to uid, "timestamp" to 1L))
        Ui.db.document("mandates/m2").set(mapOf("id" to "m2", "name" to "Other Dealer's", "dealer_id" to "someoneElse"))
        see("Asha Rao")
        Ui.click(rule, "+")
        Ui.type(rule, "Customer Name", "Ravi Kumar")
        Ui.type(rule, "Mobile Number", "9000000009")
        Ui.type(rule, "Amount", "12000")
        Ui.type(rule, "Tenure (instalments)", "3")
        Ui.click(rule, "Create Mandate")
        see("Mandate - Ravi Kumar")
        val sent = BackendStandIn.mandates.single()
        assertEquals(listOf(uid, "Ravi Kumar", "9000000009", 12000.0, 3.0, "MONTHLY"),
            listOf("dealerId", "customerName", "customerMobile", "amount", "installments", "frequency").map { sent[it] })
        val doc = Ui.docs("mandates").single { it.getString("name") == "Ravi Kumar" }
        assertEquals("http://127.0.0.1:$port/mandates/${sent["id"]}/authorize", doc.getString("link"))
        // The Firestore copy keeps amount and tenure as the typed strings, starts as PENDING and
        // repeats its own document id in the id field.
        assertEquals(listOf(doc.id, "9000000009", "12000", "3", "PENDING", uid),
            listOf("id", "mobile", "amount", "tenure", "status", "dealer_id").map { doc.get(it) })
        rule.activity.onBackPressedDispatcher.onBackPressed()
        see("Asha Rao"); see("Ravi Kumar"); gone("Other Dealer's")
        // The lowercase query "ravi" still keeps Ravi Kumar and drops Asha Rao, so the search is
        // expected to ignore case.
        Ui.type(rule, "Search by name or mobile", "ravi")
        gone("Asha Rao")
        Ui.click(rule, "Ravi Kumar")
        see("Installment #3")
        // An amount of 12000 spread over 3 instalments gives 4000 each, shown with two decimals on
        // three rows, numbered #1 to #3.
        assertEquals(3, rule.onAllNodes(hasText("₹4000.00")).fetchSemanticsNodes().size)
        see(doc.getString("link")!!)
        rule.onNodeWithContentDescription("Mandate QR").assertExists()
    }

    @Test fun kycStoresAccountIdAndRefusalGivesItsMessage() {
        val uid = open("dealer_kyc")
        Ui.click(rule, "Submit KYC")
        // Submitting with every field empty is refused on the screen itself, before any request is
        // sent.
        assertEquals("Please fill all fields", Ui.toast())
        listOf("Name" to "Dealer One", "Email" to "dealer@test.in", "Mobile" to "9000000001", "PAN" to "abcde1234f",
            "Account Number" to "123456789012", "IFSC" to "sbin0001234").forEach { (label, value) -> Ui.type(rule, label, value) }
        // The backend still has no record here, which proves that the refused submit made no call.
        assertTrue(BackendStandIn.accounts.isEmpty())
        Ui.click(rule, "Submit KYC")
        // The earlier refusal toast keeps Ui.toast() non-null while the test waits for the success
        // prefix.
        rule.waitUntil(5_000) { Ui.idle(); Ui.toast()!!.startsWith("KYC submitted") }
        val account = BackendStandIn.accounts.single()
        // The PAN and IFSC were typed in lowercase and reach the backend in uppercase; the account
        // number passes through exactly as typed.
        assertEquals(listOf("ABCDE1234F", "SBIN0001234", "123456789012"), listOf("pan", "ifsc", "account_number").map { account[it] })
        assertEquals("KYC submitted: ${account["account_id"]}", Ui.toast())
        assertEquals(account["account_id"], Ui.doc("users/$uid").getString("kyc_account_id"))
        // Stopping the server makes the next submit fail; the user document is first set to "old"
        // so the test can prove that a failed submit leaves kyc_account_id untouched.
        BackendStandIn.stop()
        Ui.db.document("users/$uid").update("kyc_account_id", "old")
        Ui.click(rule, "Submit KYC")
        rule.waitUntil(5_000) { Ui.idle(); Ui.toast()!!.startsWith("KYC failed: ") }
        assertEquals("old", Ui.doc("users/$uid").getString("kyc_account_id"))
    }

    @Test fun keysGeneratedHandedOnOneByOneThenInBulk() {
        KeyManagement.generateKeys(3, "admin1")
        Ui.idle()
        val keys = Ui.docs("keys")
        assertEquals(3, keys.size)
        keys.forEach {
            // The test only counts the characters: each key id must have exactly three letters and
            // three digits, and the document id must equal its keyId field.
            assertTrue(it.id.count(Char::isLetter) == 3 && it.id.count(Char::isDigit) == 3 && it.id == it.getString("keyId"))
            assertEquals(listOf("generated", "admin1", null), listOf("status", "generated_by", "assigned_to").map { f -> it.get(f) })
        }
        // The admin hands generated keys on one by one; their holder then passes its keys on in bulk.
        keys.take(2).forEach { KeyManagement.transferKey(it.id, "dist1") }
        // Two keys go to dist1 one at a time while the third stays unassigned; sortedBy { it ==
        // null } puts false before true, so the null sorts last whatever order the query returns.
        Ui.idle()
        assertEquals(listOf("dist1", "dist1", null), Ui.docs("keys").map { it.get("assigned_to") }.sortedBy { it == null })
        // The bulk call moves 2 of the keys held by dist1 to dealer1, with the role dealer and a
        // cash balance of "500", and marks them as transferred.
        KeyManagement.transferKey("dealer1", "dealer", 2, "500", "dist1")
        Ui.idle()
        val (moved, left) = Ui.docs("keys").partition { it.getString("assigned_to") == "dealer1" }
        assertEquals(2, moved.size)
        assertTrue(moved.all { it.getString("status") == "transferred" && it.getString("cashBalance") == "500" })
        assertEquals("generated", left.single().getString("status"))
    }

    @Test fun saveCustomerWritesTheCustomer() {
        // This local function makes both calls pass the same fields; the last argument is null,
        // and the stored customer is expected to have no photoUri.
        fun save() = CustomerManagement.saveCustomer("Ravi Kumar", "9000000009", "1 Main Road", "351000000000001", "351000000000002", null)
        // The pending failure on the Firestore instance is expected to make the write's task fail
        // with that message, and saveCustomer to return that task instead of throwing.
        Ui.db.testFailure = "UNAVAILABLE"
        assertEquals("UNAVAILABLE", save().exception?.message)
        Ui.db.testFailure = null
        assertTrue(save().isSuccessful)
        Ui.idle()
        // After the failure is cleared the write succeeds, and single() proves that the failed
        // attempt stored nothing.
        val c = Ui.docs("customers").single()
        assertEquals(listOf("Ravi Kumar", "9000000009", "1 Main Road", "351000000000001", "351000000000002"),
            listOf("name", "mobile", "address", "imei1", "imei2").map { c.getString(it) })
        assertNull(c.get("photoUri"))
        // createdAt must be set to a positive time rather than left at zero.
        assertTrue(c.getLong("createdAt")!! > 0)
    }
}
