/*
 * Drives a dealer's customer work through MainActivity under Robolectric: a three-page
 * registration form, the customer list with search and Mark Paid, document upload through camera,
 * gallery and crop results, and location and SIM history. Each test seeds documents through
 * registeredCustomer or Ui.db, acts on the screen, and then checks both the shown texts and the
 * saved documents. A second class builds only the navigation graph with createComposeRule,
 * starting on the emi_collection route, to check which customers are listed as due and what a
 * reminder opens.
 */
package com.zenrezo.defendzo

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.yalantis.ucrop.UCrop
import com.zenrezo.defendzo.screens.generateEmiSchedule
import com.zenrezo.defendzo.screens.getNextMonthSameDate
import com.zenrezo.defendzo.ui.theme.DefendzoTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A customer as RegisterCustomer.kt saves it: money and tenure as strings, emi_list from generateEmiSchedule. */
internal fun registeredCustomer(imei: String, name: String, mobile: String, dealerId: String, extra: Map<String, Any> = emptyMap()) {
    // The seeded strings agree with each other: finance_amount 11160 is total_amount 13160 minus
    // down_payment 2000, emi 1860 is 11160 / 6, and financer_amount 10000 is 12000 minus 2000.
    // Entries in extra replace these defaults because Map plus Map keeps the right-hand value for
    // a repeated key.
    Ui.db.document("customers/$imei").set(mapOf("dealer_Id" to dealerId, "upload_By" to dealerId, "name" to name,
        "mobile_number" to mobile, "aadhar_number" to "", "address" to "1 Main Road", "pin_code" to "560001",
        "product_name" to "Samsung", "product_model" to "Galaxy A15", "imei" to imei, "imei_1" to imei, "imei_2" to "",
        "product_price" to "12000", "tenure" to "6", "processing_fee" to "500", "total_amount" to "13160",
        "down_payment" to "2000", "finance_amount" to "11160", "financer_amount" to "10000", "emi" to "1860",
        "emi_list" to generateEmiSchedule(11160.0, 6, "2026-09-01"), "next_emi_date" to "01/09/2026",
        "passcode" to "123456", "status" to "Active", "timestamp" to 1L) + extra)
}

/** A dealer's customer jobs, signed in through the login screen and run from the dealer dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CustomerJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Signs in with 12 available keys and closes the offers popup, which appears on the first
     * dashboard visit of the day; the returned uid is the dealer_Id that seeded customers need in
     * order to show up in this dealer's lists.
     */
    private fun dealer(): String {
        val uid = Ui.signIn(rule, "dealer", mapOf("available_keys" to 12L))
        rule.see("🔥 SPECIAL OFFERS")
        Ui.click(rule, "OK")
        return uid
    }

    /**
     * Replaces the contents of the single editable node whose text matches the label; onNode fails
     * the test if no node or more than one node matches. The later assertions run only after both
     * idle calls have returned.
     */
    private fun put(label: String, value: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        Ui.idle()
        rule.waitForIdle()
    }

    @Test fun addCustomerInThreeStepsSavesItForTheDealer() {
        val uid = dealer()
        // Ravi's Aadhaar number is the one the introducer field later looks up, and his IMEI is
        // the one later entered as a duplicate.
        registeredCustomer("351000000000001", "Ravi Kumar", "9000000001", uid, mapOf("aadhar_number" to "111122223333"))
        Ui.click(rule, "Add Customer")
        listOf("Customer Name" to "Meena Devi", "Mobile Number" to "9876543210", "Aadhar Number" to "444455556666",
            "Address" to "12 Park Road", "Pincode" to "560001").forEach { put(it.first, it.second) }
        // A failed introducer lookup shows no introducer and the form stays in use.
        Ui.db.testFailure = "UNAVAILABLE"
        put("Introduced by Aadhaar", "111122224444")
        Ui.db.testFailure = null
        assertFalse(rule.texts().contains("Introduced Customer"))
        put("Introduced by Aadhaar", "111122223333")
        rule.see("Introduced Customer: Ravi Kumar")
        Ui.click(rule, "Next")
        Ui.click(rule, "Brand")
        Ui.click(rule, "Samsung")
        put("Model", "Galaxy A15")
        // The IMEI scanner holds the camera only while it is open.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        rule.onNodeWithContentDescription("Scan IMEI 1").performClick()
        rule.waitForIdle()
        // Depth-first search of the view tree that returns the first DecoratedBarcodeView it
        // meets, or null if there is none.
        fun scanner(v: View): DecoratedBarcodeView? =
            v as? DecoratedBarcodeView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::scanner)
        // The !! fails the test if no scanner view was added to the window.
        val barcodeView = scanner(rule.activity.window.decorView)!!.barcodeView
        assertNotNull(barcodeView.cameraInstance)
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForIdle()
        assertNull(barcodeView.cameraInstance)
        // This IMEI belongs to Ravi, seeded above, so the form must refuse it and keep Next
        // disabled.
        put("IMEI 1", "351000000000001")
        rule.see("This IMEI is already registered")
        rule.onNode(hasClickAction() and hasText("Next")).assertIsNotEnabled()
        // A failed duplicate check is not taken as "not registered".
        Ui.db.testFailure = "UNAVAILABLE"
        put("IMEI 1", "352000000000009")
        Ui.db.testFailure = null
        rule.see("Could not check this IMEI, edit it to try again")
        rule.onNode(hasClickAction() and hasText("Next")).assertIsNotEnabled()
        // A free IMEI clears the error and enables Next.
        put("IMEI 1", "352000000000002")
        Ui.click(rule, "Next")
        put("Total Product Price (₹)", "12000")
        Ui.click(rule, "Select Tenure")
        Ui.click(rule, "6 Months")
        put("Processing Fees (₹)", "500")
        put("Down Payment (₹)", "2000")
        // The derived fields follow the same sums as the seeded customer: 13160 minus a 2000 down
        // payment gives 11160, and 11160 / 6 gives 1860.
        listOf("Total Amount (₹)" to "13160", "Finance Amount (₹)" to "11160", "EMI Amount (₹)" to "1860").forEach {
            rule.onNode(hasText(it.first)).assert(hasText(it.second))
        }
        // By default the date field shows next month's same date; clicking it opens the date
        // picker that ShadowDialog returns.
        Ui.click(rule, getNextMonthSameDate())
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 1, 20) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Ui.idle()
        Ui.click(rule, "Submit")
        val saved = Ui.doc("customers/352000000000002")
        // financer_amount 10000 is the 12000 price minus the 2000 down payment.
        assertEquals(listOf(uid, "Meena Devi", "6", "11160", "10000", "1860"),
            listOf("dealer_Id", "name", "tenure", "finance_amount", "financer_amount", "emi").map { saved.getString(it) })
        @Suppress("UNCHECKED_CAST") val schedule = saved.get("emi_list") as List<Map<String, Any>>
        assertEquals(List(6) { "1860.00" }, schedule.map { it["emi_amount"] })
        assertEquals("20/02/2027", schedule.first()["emi_date"])
        // The confirmation shows the mobile number as the user ID, together with the passcode that
        // was saved on the document.
        rule.see("User ID: 9876543210\nPasscode: ${saved.getString("passcode")}")
        Ui.click(rule, "OK")
        rule.see("Customers")
        rule.see("Meena Devi")
    }

    @Test fun customerListSearchDetailMarkPaidShowsReceipt() {
        val uid = dealer()
        registeredCustomer("351000000000001", "Asha Rao", "9000000001", uid)
        registeredCustomer("351000000000002", "Bala Iyer", "9000000002", uid)
        // Chitra belongs to another dealer and must never appear in this dealer's list.
        registeredCustomer("351000000000003", "Chitra N", "9000000003", "otherDealer")
        Ui.click(rule, "Customer List")
        rule.see("Asha Rao")
        rule.see("Bala Iyer")
        assertFalse(rule.texts().contains("Chitra N"))
        // A mobile number also matches in the search, so only Bala's row is left.
        put("Search by name or mobile", "9000000002")
        assertFalse(rule.texts().contains("Asha Rao"))
        Ui.click(rule, "Bala Iyer")
        Ui.click(rule, "Mark Paid")
        // single() fails unless Mark Paid wrote exactly one receipt; its document id is then shown
        // as the transaction ID.
        val receipt = Ui.docs("emi_receipts").single()
        rule.see("EMI Payment Receipt|Customer: Bala Iyer|Mobile: 9000000002|EMI Amount: ₹1860.00")
        // Remaining EMIs is 6 minus the one just paid.
        rule.see("Transaction ID: ${receipt.id}|Total Loan: ₹11160.00|Remaining EMIs: 5")
        @Suppress("UNCHECKED_CAST") val emis = Ui.doc("customers/351000000000002").get("emi_list") as List<Map<String, Any>>
        assertEquals(listOf("Paid", "Cash"), listOf(emis[0]["status"], emis[0]["mode"]))
        assertEquals(5, emis.count { it["status"] == "Unpaid" })
    }

    @Test fun uploadDocumentsStoresTheFilesAndWritesTheirUrls() {
        val uid = dealer()
        val imei = "351000000000001"
        registeredCustomer(imei, "Asha Rao", "9000000001", uid)
        Ui.click(rule, "Customer List")
        Ui.click(rule, "Asha Rao")
        // This first click opens the upload screen; the second click below presses that screen's
        // own button with nothing selected.
        Ui.click(rule, "Upload Documents")
        // Nothing selected: refused, and the button stays usable.
        Ui.click(rule, "Upload Documents")
        assertEquals("Select at least one document", Ui.toast())
        // The camera writes into the app's own cache through its FileProvider; a cancelled capture leaves no file.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        rule.onAllNodesWithContentDescription("Camera")[0].performClick()
        Ui.idle()
        // The intent that the app started for the capture, which carries the output URI it handed
        // to the camera.
        val shot = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val output = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.zenrezo.defendzo.fileprovider", output.authority)
        // The test writes the file in place of a camera app, then cancels; the empty directory
        // checked below shows that the app deletes a cancelled capture.
        File(rule.activity.cacheDir, "camera/${output.lastPathSegment}").writeBytes(byteArrayOf(1))
        shadowOf(rule.activity).receiveResult(shot, Activity.RESULT_CANCELED, null)
        Ui.idle()
        assertEquals(0, File(rule.activity.cacheDir, "camera").list()!!.size)
        // Picking from the gallery returns through the crop screen.
        for ((row, name) in listOf(0 to "photo", 1 to "front")) {
            rule.onAllNodesWithContentDescription("Gallery")[row].performClick()
            val picked = File(rule.activity.cacheDir, "$name.jpg")
            picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val activity = shadowOf(rule.activity)
            // Answers the gallery request with the picked file, and the app reacts by starting a
            // crop request.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            Ui.idle()
            val crop = activity.nextStartedActivityForResult.intent
            // resolveActivity is non-null only if the crop activity can be resolved from the
            // package manager.
            assertNotNull(rule.activity.packageManager.resolveActivity(crop, 0))
            // The crop result hands back the same file as its output.
            activity.receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picked)))
            Ui.idle()
            rule.waitForIdle()
        }
        Ui.click(rule, "Upload Documents")
        assertEquals("Documents uploaded", Ui.toast())
        val doc = Ui.doc("customers/$imei")
        for ((field, file) in listOf("customer_photo_url" to "photo.jpg", "aadhar_front_url" to "aadhar_front.jpg")) {
            // Each chosen file must be stored, non-empty, under filesDir/storage/customers/<imei>,
            // and its file URI must be saved in the matching field.
            val stored = File(rule.activity.filesDir, "storage/customers/$imei/$file")
            assertTrue(stored.length() > 0)
            assertEquals(Uri.fromFile(stored).toString(), doc.getString(field))
        }
        // The elvis expression yields null only when both fields are absent, so rows that were
        // never filled write no URL.
        assertEquals(null, doc.get("aadhar_back_url") ?: doc.get("signature_url"))
        rule.see("Customer Details")
    }

    @Test fun locationAndSimHistoryListNewestFirst() {
        val uid = dealer()
        val imei = "351000000000001"
        registeredCustomer(imei, "Asha Rao", "9000000001", uid)
        val device = Ui.db.document("devices/$imei")
        // Timestamps 1000 and 2000 make the second entry of each history the newer one.
        device.collection("location_history").add(mapOf("latitude" to 12.9716, "longitude" to 77.5946, "timestamp" to 1_000L))
        device.collection("location_history").add(mapOf("latitude" to 13.0827, "longitude" to 80.2707, "timestamp" to 2_000L))
        device.collection("sim_history").add(mapOf("sim_number" to "9811111111", "operator" to "Jio", "timestamp" to 1_000L))
        device.collection("sim_history").add(mapOf("sim_number" to "9822222222", "operator" to "Airtel", "timestamp" to 2_000L))
        Ui.click(rule, "Customer List")
        Ui.click(rule, "Asha Rao")
        Ui.click(rule, "Location History")
        rule.see("12.9716, 77.5946")
        // indexOf is -1 when the text is absent, so the range check demands that the newer point
        // is present and listed above the older one.
        assertTrue(rule.texts().indexOf("13.0827, 80.2707") in 0 until rule.texts().indexOf("12.9716, 77.5946"))
        Ui.click(rule, "12.9716, 77.5946")
        // Tapping a point opens a geo URI that carries the same coordinates twice, as centre and
        // as query.
        assertEquals("geo:12.9716,77.5946?q=12.9716,77.5946", shadowOf(rule.activity).nextStartedActivity.dataString)
        // Back leaves the location screen for the customer details, where the SIM History button
        // is found.
        rule.onNodeWithContentDescription("Back").performClick()
        Ui.click(rule, "SIM History")
        rule.see("9811111111|Operator: Jio")
        assertTrue(rule.texts().indexOf("9822222222|Operator: Airtel") in 0 until rule.texts().indexOf("9811111111"))
    }

    @Test fun customerDashboardShowsTheSignedInCustomersEmiDetails() {
        // The login screen must be showing before any account is created or credentials are
        // entered.
        rule.see("Forgot password?")
        val uid = Ui.account("customer")
        // Nothing in the app writes a customer's uid: seeded as the dashboard reads it, with numbers for the money.
        registeredCustomer("351000000000005", "Kiran Shah", "9000000005", "dealerX", mapOf("uid" to uid,
            "product_price" to 12000.0, "finance_amount" to 11160.0, "down_payment" to 2000.0, "tenure" to 6L, "emi" to 1860.0))
        // A customer with a different uid must not appear on this customer's dashboard.
        registeredCustomer("351000000000006", "Other Person", "9000000006", "dealerX", mapOf("uid" to "someoneElse"))
        Ui.login(rule, "customer@test.in", "secret1")
        // None of the six generated EMIs is marked paid, hence 0 / 6 and 6 remaining.
        rule.see("Name|Kiran Shah|Mobile|9000000005|Product|Samsung|Price|₹12000.00|Loan Amount|₹11160.00|" +
            "Down Payment|₹2000.00|EMI|₹1860.00 x 6 months|EMIs Paid|0 / 6|Due EMIs|6 remaining")
    }
}

/** EMI collection: no dashboard links to it, so the test starts the app's nav graph on its route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class EmiCollectionJobTest {
    /**
     * No activity is launched; the composable content is set inside the test instead.
     */
    @get:Rule val rule = createComposeRule()

    @Test fun dueCustomersListedSearchedAndReminded() {
        val uid = Ui.account("dealer")
        // Nothing in the app writes emi_paid_count, nor emi_dates: seeded as the due query
        // reads them, with tenure and emi as numbers.
        fun due(imei: String, name: String, mobile: String, paid: Long, dealer: String = uid) = registeredCustomer(imei, name, mobile, dealer,
            mapOf("emi_paid_count" to paid, "emi_dates" to (1..6).map { 1_788_000_000_000L + it * 2_592_000_000L },
                "tenure" to 6L, "emi" to 1860.0))
        due("351000000000001", "Asha Rao", "9000000001", 1L)
        due("351000000000002", "Bala Iyer", "9000000002", 2L)
        // Chitra has paid all 6 EMIs, Deepa has paid none, and Esha belongs to another dealer;
        // none of the three may be listed.
        due("351000000000003", "Chitra N", "9000000003", 6L)
        due("351000000000004", "Deepa M", "9000000004", 0L)
        due("351000000000005", "Esha K", "9000000005", 1L, dealer = "otherDealer")
        // The sign-in is issued before setContent, so the screen is composed for the dealer whose
        // uid owns these customers.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dealer@test.in", "secret1")
        rule.setContent { DefendzoTheme { DefendzoAppNavigation(startDestination = "emi_collection") } }
        // Pending EMIs is tenure minus the paid count: 6 − 1 = 5 for Asha and 6 − 2 = 4 for Bala.
        rule.see("Asha Rao|9000000001|Due: ₹1860.00")
        rule.see("Pending EMIs: 5")
        rule.see("Bala Iyer|9000000002|Due: ₹1860.00")
        rule.see("Pending EMIs: 4")
        assertFalse(rule.texts().contains("Chitra N") || rule.texts().contains("Deepa M") || rule.texts().contains("Esha K"))
        // The lower-case "bala" still matches "Bala Iyer", while Asha's row is filtered out.
        rule.onNode(hasSetTextAction() and hasText("Search by name or mobile")).performTextReplacement("bala")
        rule.waitForIdle()
        assertFalse(rule.texts().contains("Asha Rao"))
        Ui.click(rule, "Remind")
        // A reminder records no payment.
        assertEquals(2L, Ui.doc("customers/351000000000002").getLong("emi_paid_count"))
        // With no activity, the started intent is read from the application's shadow.
        val sent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The phone parameter is 91 followed by Bala's 10-digit mobile number.
        assertTrue(sent.dataString!!.startsWith("https://api.whatsapp.com/send?phone=919000000002&text="))
    }
}
