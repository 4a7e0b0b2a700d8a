/*
 * Signs in as a distributor through MainActivity's login screen and checks the distributor panel:
 * counts over the dealers and customers linked to this distributor, and key transfers to those
 * dealers. Dealers and customers are seeded directly with distributorId fields, together with
 * records that belong to another distributor, so every count and list proves that foreign data is
 * left out. A transfer must be refused when it exceeds the distributor's own keys, and otherwise
 * it must move keys between the two users and add one history entry per transfer.
 */
package com.zenrezo.defendzo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The distributor's jobs, signed in through the login screen and run from the distributor dashboard. */
@RunWith(RobolectricTestRunner::class)
// Height only: a wider window freezes a Compose text field inside a dialog under Robolectric (robolectric#8460).
@Config(qualifiers = "h1600dp")
class DistributorJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = rule.texts()
    private fun see(text: String) = rule.see(text)

    /** A dealer as registerDealer writes it for its distributor (no sign-in needed for these jobs). */
    private fun dealer(id: String, name: String, keys: Long, distributorId: String) =
        Ui.db.document("users/$id").set(mapOf("name" to name, "email" to "$id@shop.in", "mobile" to "9845000000",
            "role" to "dealer", "available_keys" to keys, "added_by" to distributorId, "distributorId" to distributorId, "timestamp" to 1L))

    /**
     * A distributor's balance is stored under "keys", while a dealer's is under "available_keys".
     */
    private fun distributor(keys: Long): String {
        val uid = Ui.signIn(rule, "distributor", mapOf("keys" to keys))
        see("Distributor Panel")
        return uid
    }

    @Test fun dashboardCountsLinkedDealersKeysAndCustomersAndOpensMenu() {
        val uid = distributor(40L)
        dealer("dealerA", "Arun Mobiles", 5L, uid)
        dealer("dealerB", "Bharat Telecom", 7L, uid)
        dealer("dealerC", "Other Shop", 100L, "otherDistributor")
        // Nothing in the app writes distributorId on a customer; seeded as the dashboard reads it.
        listOf("1", "2", "3").forEach { registeredCustomer("35100000000000$it", "Customer $it", "900000000$it", "dealerA", mapOf("distributorId" to uid)) }
        registeredCustomer("351000000000009", "Other Customer", "9000000009", "dealerC", mapOf("distributorId" to "otherDistributor"))
        // Dealers 2 counts dealerA and dealerB; Available 40 is the distributor's own keys; Sold
        // 12 is 5 + 7 held by its dealers; Used 3 counts the customers carrying its distributorId.
        see("Dealers|2|Available|40|Sold|12|Used|3")
        Ui.click(rule, "Add Dealer")
        see("Owner & Firm Details")
    }

    @Test fun keyTransferChecksBalanceMovesKeysAndListsHistory() {
        val uid = distributor(10L)
        dealer("dealerA", "Arun Mobiles", 2L, uid)
        dealer("dealerB", "Bharat Telecom", 0L, uid)
        // Another distributor's dealer and transfer: neither is offered nor listed here.
        dealer("dealerC", "Other Shop", 9L, "otherDistributor")
        Ui.db.collection("transfer_history").add(mapOf("dealerName" to "Other Shop", "amount" to 9L, "timestamp" to 5L,
            "toId" to "dealerC", "fromId" to "otherDistributor"))
        Ui.click(rule, "Key Transfer")
        Ui.click(rule, "Select Dealer")
        see("Arun Mobiles")
        // dealerC belongs to another distributor, so the picker must not offer it.
        assertFalse("Other Shop" in texts())
        Ui.click(rule, "Close")
        // Opens the dealer picker, chooses the dealer, types the key count and confirms.
        fun send(name: String, keys: String) {
            Ui.click(rule, "Select Dealer")
            Ui.click(rule, name)
            rule.onNode(hasSetTextAction() and hasText("Number of Keys to Transfer")).performTextReplacement(keys)
            Ui.click(rule, "Confirm Transfer")
        }
        send("Arun Mobiles", "11")
        // Asking for 11 keys with 10 held must be refused.
        assertTrue(Ui.toast()!!.contains("Insufficient Keys in your account! You have only 10 keys."))
        // Only the other distributor's seeded entry exists, so the refused transfer wrote no
        // history.
        assertEquals(1, Ui.docs("transfer_history").size)
        send("Arun Mobiles", "4")
        send("Bharat Telecom", "3")
        // 10 − 4 − 3 leaves the distributor 3 keys; dealerA goes from 2 to 6 and dealerB from 0 to
        // 3.
        assertEquals(listOf(3L, 6L, 3L), listOf(uid, "dealerA", "dealerB").map {
            Ui.doc("users/$it").getLong(if (it == uid) "keys" else "available_keys")
        })
        // Filtering on fromId leaves out the other distributor's seeded entry.
        assertEquals(setOf("dealerA" to 4L, "dealerB" to 3L), Ui.docs("transfer_history").filter { it.getString("fromId") == uid }
            .map { it.getString("toId") to it.getLong("amount") }.toSet())
        // Newest first: the 3-key transfer to Bharat Telecom is listed above the 4-key transfer to
        // Arun Mobiles.
        see("Recent Transfers|Bharat Telecom|ID: dealerB|+3|Arun Mobiles|ID: dealerA|+4")
    }
}
