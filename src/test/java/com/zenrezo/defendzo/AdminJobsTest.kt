package com.zenrezo.defendzo

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin's jobs, signed in through the login screen and run from the admin dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AdminJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = rule.texts()
    private fun see(text: String) = rule.see(text)

    /** Signs in as admin and clicks a dashboard card (the last clickable node with that label). */
    private fun admin(card: String? = null): String {
        val uid = Ui.signIn(rule, "admin")
        see("Admin Panel")
        card?.let { card(it) }
        return uid
    }

    private fun card(label: String) {
        rule.onAllNodes(hasClickAction() and hasText(label)).onLast().performClick()
        repeat(2) { Ui.idle(); rule.waitForIdle() }
    }

    private fun put(label: String, value: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        rule.waitForIdle()
    }

    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        repeat(2) { Ui.idle(); rule.waitForIdle() }
    }

    private fun logout() {
        rule.onNodeWithContentDescription("Logout").performClick()
        see("Forgot password?")
    }

    private fun logoutAndLogin(email: String, password: String = "secret1") {
        logout()
        Ui.login(rule, email, password)
    }

    private fun newDealer() = Ui.docs("users").single { it.getString("role") == "dealer" }

    private fun fillDealer(name: String, address: String, email: String) {
        put("Owner Name *", name)
        put("Office Address *", address)
        // A pause in typing, after which a state at the end of the address gets ", India".
        rule.mainClock.advanceTimeBy(2_000)
        listOf("Pan Number *" to "ABCDE1234F", "GST Number *" to "27ABCDE1234F1Z5", "Mobile Number *" to "9876543210",
            "Aadhaar Number *" to "123412341234", "Email *" to email, "Password *" to "pass123").forEach { put(it.first, it.second) }
    }

    @Test fun adminScreensRemoveTheirListenersWhenLeft() {
        admin()
        val onDashboard = Ui.db.listenerCount
        for (label in listOf("Create Key", "Transfer", "Pin Mapping", "Distributors")) {
            card(label)
            back()
            assertEquals(label, onDashboard, Ui.db.listenerCount)
        }
        logout()
        assertEquals(0, Ui.db.listenerCount)
    }

    @Test fun dashboardCountsAndLogout() {
        Ui.account("dealer", "d1@test.in", extra = mapOf("available_keys" to 5L))
        Ui.account("dealer", "d2@test.in", extra = mapOf("available_keys" to 7L))
        Ui.account("distributor")
        Ui.db.document("admin/inventory").set(mapOf("total_stock" to 30L))
        listOf("111", "222", "333").forEach { Ui.db.document("customers/$it").set(mapOf("name" to it)) }
        admin()
        see("Retailers|2|Distributors|1|Available|30|Sold|12|Used|3")
        Ui.db.document("customers/444").set(mapOf("name" to "444"))
        see("Used|4")
        card("Retailers")
        see("Search by name")
        back()
        logout()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    // A width/height qualifier freezes a Compose dialog holding a text field (robolectric/robolectric#8460).
    @Config(qualifiers = "en")
    @Test fun updateAppDialogWritesSettings() {
        admin("Update App")
        Ui.click(rule, "Publish")
        assertEquals("Enter a valid version code and APK URL", Ui.toast())
        assertFalse(Ui.doc("settings/app_update").exists())
        Ui.type(rule, "Version Code", "12")
        Ui.type(rule, "APK Download URL", " https://dl.example/app-12.apk ")
        Ui.click(rule, "Publish")
        val d = Ui.doc("settings/app_update")
        assertEquals(12L, d.getLong("version_code"))
        assertEquals("https://dl.example/app-12.apk", d.getString("apk_url"))
        assertEquals("Update published", Ui.toast())
        assertFalse("Version Code" in texts())
    }

    @Test fun addDealerAsAdmin() {
        admin("Add Dealer")
        // An address that passes through a state name while being typed gets no ", India".
        Ui.type(rule, "Office Address *", "12 kerala")
        Ui.type(rule, "Office Address *", " road")
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNode(hasSetTextAction() and hasText("Office Address *")).assert(hasText("12 Kerala Road"))
        fillDealer("ravi kumar", "park street, kolkata, west bengal", "ravi@")
        listOf("Pan Number *" to "ABC12", "GST Number *" to "27ABCDE", "Mobile Number *" to "98765",
            "Aadhaar Number *" to "1234", "Password *" to "").forEach { put(it.first, it.second) }
        Ui.click(rule, "Register Dealer")
        val bad = listOf("Pan Number *", "GST Number *", "Mobile Number *", "Aadhaar Number *", "Email *")
        for (label in listOf("Owner Name *", "Office Address *") + bad) rule.onNode(hasSetTextAction() and hasText(label))
            .assert(SemanticsMatcher("error ${label in bad}") { (SemanticsProperties.Error in it.config) == label in bad })
        see("Required")
        assertEquals(1, Ui.docs("users").size)
        fillDealer("ravi kumar", "park street, kolkata, west bengal", "Ravi@Shop.in")
        Ui.click(rule, "Register Dealer")
        see("Dealer Created")
        val d = newDealer()
        assertEquals(listOf("Ravi Kumar", "ravi@shop.in", "9876543210", "ABCDE1234F", "27ABCDE1234F1Z5", "123412341234", "admin"),
            listOf("name", "email", "mobile", "pan", "gst", "aadhaar", "added_by").map { d.getString(it) })
        assertEquals("Park Street, Kolkata, West Bengal, India", d.getString("address"))
        assertEquals(0L, d.getLong("available_keys"))
        assertNull(d.getString("distributorId"))
        assertEquals("admin@test.in", FirebaseAuth.getInstance().currentUser?.email)
        Ui.click(rule, "Send on WhatsApp")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://api.whatsapp.com/send?phone=919876543210&text="))
        assertTrue(intent.data!!.getQueryParameter("text")!!.contains("pass123"))
        see("Retailers|1")
        logoutAndLogin("ravi@shop.in", "pass123")
        see("Dealer Dashboard")
    }

    @Test fun addDealerFromDistributorLinksIt() {
        val dist = Ui.signIn(rule, "distributor")
        see("Distributor Panel")
        card("Add Dealer")
        fillDealer("sita devi", "mg road, pune", "sita@shop.in")
        Ui.click(rule, "Register Dealer")
        see("Dealer Created")
        val d = newDealer()
        assertEquals(dist, d.getString("distributorId"))
        assertEquals(dist, d.getString("added_by"))
        assertEquals("distributor@test.in", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test fun addDealerWithTakenEmailShowsAuthError() {
        Ui.account("dealer", "taken@shop.in")
        admin("Add Dealer")
        fillDealer("ravi kumar", "park street", "taken@shop.in")
        Ui.click(rule, "Register Dealer")
        assertEquals("The email address is already in use by another account.", Ui.toast())
        assertFalse("Dealer Created" in texts())
        assertEquals(2, Ui.docs("users").size)
        assertEquals("admin@test.in", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test fun dealerListSearchDetailAndDistributorList() {
        Ui.account("dealer", "ravi@test.in", extra = mapOf("name" to "Ravi Traders", "available_keys" to 4L))
        val sita = Ui.account("dealer", "sita@test.in", extra = mapOf("name" to "Sita Mobiles", "mobile" to "9000000002", "available_keys" to 7L))
        Ui.account("distributor", "n@test.in", extra = mapOf("orgName" to "North Hub"))
        Ui.account("distributor", "s@test.in", extra = mapOf("orgName" to "South Hub"))
        listOf("c1" to sita, "c2" to sita, "c3" to "other").forEach { Ui.db.document("customers/${it.first}").set(mapOf("dealer_Id" to it.second)) }
        admin("Dealers")
        see("Ravi Traders|ravi@test.in")
        see("Sita Mobiles|sita@test.in")
        Ui.type(rule, "Search by name", "SITA")
        assertFalse("Ravi Traders" in texts())
        Ui.click(rule, "Sita Mobiles")
        see("Mobile: 9000000002")
        see("Available Keys: 7|Customers: 2")
        back()
        back()
        card("Distributors")
        see("North Hub")
        see("South Hub")
    }

    @Test fun assignDealersToDistributor() {
        val north = Ui.account("distributor", "n@test.in", extra = mapOf("name" to "North Hub"))
        val south = Ui.account("distributor", "s@test.in", extra = mapOf("name" to "South Hub"))
        val a = Ui.account("dealer", "a@test.in", extra = mapOf("name" to "Asha Store", "mobile" to "9000000001"))
        val b = Ui.account("dealer", "b@test.in", extra = mapOf("name" to "Bala Store", "mobile" to "9000000002", "distributorId" to south))
        val c = Ui.account("dealer", "c@test.in", extra = mapOf("name" to "Chand Store", "mobile" to "9000000003"))
        admin("Assign Dealer")
        see("Bala Store|Phone: 9000000002|⚠️ Already Linked (Moving Account)")
        assertEquals(1, texts().split("Already Linked").size - 1)
        Ui.click(rule, "Confirm Assignment")
        assertEquals("Pehle Distributor select karein!", Ui.toast())
        Ui.click(rule, "Select Distributor")
        Ui.click(rule, "North Hub")
        Ui.click(rule, "Confirm Assignment")
        assertEquals("Kam se kam ek Dealer chunein!", Ui.toast())
        Ui.click(rule, "Asha Store")
        Ui.click(rule, "Bala Store")
        see("Select Dealers (2 selected):")
        Ui.click(rule, "Confirm Assignment")
        assertEquals(listOf(north, north, null), listOf(a, b, c).map { Ui.doc("users/$it").getString("distributorId") })
        assertEquals("Dealers Successfully Assigned!", Ui.toast())
        see("Admin Panel")
    }

    @Test fun pincodeMappingSavesAndDeletes() {
        Ui.account("distributor", "n@test.in", extra = mapOf("name" to "North Hub"))
        val south = Ui.account("distributor", "s@test.in", extra = mapOf("name" to "South Hub"))
        admin("Pin Mapping")
        Ui.click(rule, "Select Distributor")
        Ui.click(rule, "North Hub")
        Ui.click(rule, "SQUARE GRID MAP")
        assertTrue(Ui.docs("pincode_master").isEmpty())
        Ui.type(rule, "Target Pincode", "560001")
        Ui.click(rule, "SQUARE GRID MAP")
        assertEquals("ZONE SYNCED", Ui.toast())
        // A saved mapping resets the distributor too, and a pincode keeps only its digits.
        Ui.type(rule, "Target Pincode", " 400/001 ")
        Ui.click(rule, "SQUARE GRID MAP")
        assertEquals(listOf("560001"), Ui.docs("pincode_master").map { it.id })
        Ui.click(rule, "Select Distributor")
        Ui.click(rule, "South Hub")
        Ui.db.testFailure = "UNAVAILABLE"
        Ui.click(rule, "SQUARE GRID MAP")
        assertEquals("Error: UNAVAILABLE", Ui.toast())
        Ui.db.testFailure = null
        Ui.click(rule, "SQUARE GRID MAP")
        val m = Ui.doc("pincode_master/400001")
        assertEquals(listOf(south, "South Hub"), listOf(m.getString("distributorId"), m.getString("distributorName")))
        see("Pincode: 400001|Distributor: South Hub")
        see("Pincode: 560001|Distributor: North Hub")
        rule.onAllNodes(hasClickAction() and hasText("❌"))[0].performClick()
        see("Pincode: 560001")
        assertFalse("400001" in texts())
        assertEquals(listOf("560001"), Ui.docs("pincode_master").map { it.id })
    }

    @Test fun createKeysGrowsStockWithHistory() {
        admin("Create Key")
        Ui.type(rule, "Enter number of keys", "0")
        Ui.click(rule, "Add to Inventory")
        assertEquals("Please enter a valid number", Ui.toast())
        assertFalse(Ui.doc("admin/inventory").exists())
        put("Enter number of keys", "25")
        Ui.db.testFailure = "UNAVAILABLE"
        Ui.click(rule, "Add to Inventory")
        assertEquals("Error: UNAVAILABLE", Ui.toast())
        Ui.db.testFailure = null
        Ui.click(rule, "Add to Inventory")
        Ui.type(rule, "Enter number of keys", "5")
        Ui.click(rule, "Add to Inventory")
        assertEquals("Stock Updated & History Saved", Ui.toast())
        assertEquals(30L, Ui.doc("admin/inventory").getLong("total_stock"))
        assertEquals(setOf(listOf(25L, 0L, 25L), listOf(5L, 25L, 30L)), Ui.docs("inventory_history")
            .map { h -> listOf("amount", "previous_stock", "new_stock").map { h.getLong(it) } }.toSet())
        see("Added:|25 Keys|New Total:|25 Keys")
        see("Added:|5 Keys|New Total:|30 Keys")
    }

    @Test fun transferKeysToDealerAndDistributor() {
        val dealer = Ui.account("dealer", extra = mapOf("mobile" to "9876543210", "available_keys" to 2L))
        val dist = Ui.account("distributor", extra = mapOf("keys" to 10L))
        Ui.db.document("admin/inventory").set(mapOf("total_stock" to 50L))
        admin("Transfer")
        Ui.type(rule, "Mobile Number or Email", "9876543210")
        Ui.click(rule, "Search User")
        assertEquals("dealer found: Dealer One", Ui.toast())
        Ui.type(rule, "Keys Amount", "8")
        Ui.click(rule, "Transfer Keys")
        assertEquals(10L, Ui.doc("users/$dealer").getLong("available_keys"))
        put("Mobile Number or Email", "Distributor@Test.in")
        Ui.click(rule, "Search User")
        see("Selected: Distributor One (DISTRIBUTOR)")
        put("Keys Amount", "100")
        Ui.click(rule, "Transfer Keys")
        assertEquals("❌ Failed: Low Admin Stock! Only 42 keys available.", Ui.toast())
        assertEquals(10L, Ui.doc("users/$dist").getLong("keys"))
        put("Keys Amount", "30")
        Ui.click(rule, "Transfer Keys")
        assertEquals("✅ 30 Keys transferred to Distributor One successfully!", Ui.toast())
        assertEquals(40L, Ui.doc("users/$dist").getLong("keys"))
        assertEquals(12L, Ui.doc("admin/inventory").getLong("total_stock"))
        assertEquals(setOf(listOf(dealer, "dealer", 8L), listOf(dist, "distributor", 30L)), Ui.docs("transfer_history")
            .map { listOf(it.getString("toId"), it.getString("transferredToRole"), it.getLong("amount")) }.toSet())
        see("Keys to Dealer One")
        see("Keys to Distributor One")
    }

    @Test fun transferRefusesOtherUsersAndBadAmounts() {
        Ui.account("customer", extra = mapOf("mobile" to "9000000009"))
        Ui.account("dealer", extra = mapOf("mobile" to "9000000001"))
        Ui.db.document("admin/inventory").set(mapOf("total_stock" to 5L))
        admin("Transfer")
        Ui.type(rule, "Mobile Number or Email", "9000000009")
        Ui.click(rule, "Search User")
        assertEquals("User found but not Dealer or Distributor", Ui.toast())
        put("Mobile Number or Email", "ghost@test.in")
        Ui.click(rule, "Search User")
        assertEquals("User not found", Ui.toast())
        assertFalse("Keys Amount" in texts())
        put("Mobile Number or Email", "9000000001")
        Ui.click(rule, "Search User")
        Ui.type(rule, "Keys Amount", "0")
        Ui.click(rule, "Transfer Keys")
        assertEquals("Enter valid number", Ui.toast())
        assertEquals(5L, Ui.doc("admin/inventory").getLong("total_stock"))
        assertTrue(Ui.docs("transfer_history").isEmpty())
    }

    @Test fun priceManagementSavesAndReloads() {
        admin("Price/Offers")
        Ui.type(rule, "App Price (e.g. ৪৯৯ ৳)", "499")
        Ui.click(rule, "Save & Apply Settings")
        assertEquals("All fields are required", Ui.toast())
        assertFalse(Ui.doc("settings/pricing").exists())
        Ui.type(rule, "Buy When", "10")
        Ui.type(rule, "Get Free", "2")
        Ui.click(rule, "Save & Apply Settings")
        assertEquals("Pricing Updated Successfully", Ui.toast())
        val p = Ui.doc("settings/pricing")
        assertEquals(listOf("499", "10", "2"), listOf("price", "buy_target", "free_bonus").map { p.getString(it) })
        back()
        card("Price/Offers")
        see("Pricing & Offers")
        rule.onNode(hasSetTextAction() and hasText("Buy When")).assert(hasText("10"))
        rule.onNode(hasSetTextAction() and hasText("Get Free")).assert(hasText("2"))
    }

    @Test fun dealerAlertShowsOnDealerDashboard() {
        Ui.account("dealer")
        admin("Alerts")
        Ui.type(rule, "Alert Message", "Stock arrives Monday")
        rule.onNode(isToggleable()).performClick()
        Ui.db.testFailure = "UNAVAILABLE"
        Ui.click(rule, "Update Alert Status")
        assertEquals("Error: UNAVAILABLE", Ui.toast())
        Ui.db.testFailure = null
        Ui.click(rule, "Update Alert Status")
        assertEquals("Alert Broadcasted!", Ui.toast())
        val a = Ui.doc("settings/dealer_alert")
        assertEquals("Stock arrives Monday", a.getString("message"))
        assertEquals(true, a.getBoolean("active"))
        back()
        logoutAndLogin("dealer@test.in")
        see("📢 Stock arrives Monday")
        Ui.db.document("settings/dealer_alert").update("active", false)
        rule.waitUntil(5_000) { Ui.idle(); "Stock arrives Monday" !in texts() }
    }

    @Test fun advertShowsOnDealerDashboard() {
        Ui.account("dealer")
        admin("Campaign")
        Ui.type(rule, "Banner Text", "Diwali offer")
        Ui.type(rule, "Banner Link", "https://shop.example/diwali")
        Ui.db.testFailure = "UNAVAILABLE"
        Ui.click(rule, "Update Banners")
        assertEquals("Error: UNAVAILABLE", Ui.toast())
        Ui.db.testFailure = null
        Ui.click(rule, "Update Banners")
        assertEquals("Banners Updated!", Ui.toast())
        val ad = Ui.doc("settings/ads")
        assertEquals(listOf("Diwali offer", "https://shop.example/diwali"), listOf(ad.getString("text"), ad.getString("link")))
        back()
        logoutAndLogin("dealer@test.in")
        see("🏷️ Diwali offer")
        Ui.click(rule, "OK")
        card("🏷️ Diwali offer")
        assertEquals("https://shop.example/diwali", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun reportsSumStringAmountsAndEmiStatuses() {
        val uid = admin()
        fun emi(status: String, due: String) = mapOf("status" to status, "total_due" to due)
        Ui.db.document("customers/c1").set(mapOf("dealer_Id" to uid, "product_price" to "11,500", "processing_fee" to "500",
            "total_amount" to "12000", "down_payment" to "2000", "finance_amount" to "10000",
            "emi_list" to listOf(emi("Paid", "2500.00"), emi("Unpaid", "2500.00"), emi("paid", "1000"))))
        // Amounts stored as numbers count by their value too.
        Ui.db.document("customers/c2").set(mapOf("dealer_Id" to uid, "product_price" to 5000L, "processing_fee" to "200",
            "total_amount" to 6000.50, "down_payment" to "1000", "finance_amount" to "5000.50", "emi_list" to listOf(emi("Unpaid", "3000"))))
        Ui.db.document("customers/c3").set(mapOf("dealer_Id" to "other", "total_amount" to "999"))
        card("Reports")
        see("Customers|2|Total Investment|₹16500.00|Processing Fee|₹700.00|Total Amount|₹18000.50|Down Payment|₹3000.00|" +
            "Finance|₹15000.50|Collected EMI|₹3500.00|Outstanding EMI|₹5500.00")
    }
}
