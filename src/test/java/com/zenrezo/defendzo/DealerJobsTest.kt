/*
 * Signs in as a dealer through the login screen of MainActivity and checks the dealer dashboard
 * and its tools: live key counts, the once-a-day offers popup, the admin alert and ad, the EMI
 * calculator, the QR generator, key top-ups, support requests and reports. Data is seeded through
 * Ui.db and registeredCustomer before or after sign-in, and the screen must reflect later changes
 * such as a new key count or a deactivated alert. The QR test decodes the drawn screen with ZXing
 * to prove that the code encodes the typed text.
 */
package com.zenrezo.defendzo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zenrezo.defendzo.screens.generateEmiSchedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The dealer's jobs, signed in through the login screen and run from the dealer dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class DealerJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = rule.texts()
    private fun see(text: String) = rule.see(text)

    /** Signs in as a dealer holding 12 keys and closes the offers popup the first visit shows. */
    private fun dealer(): String {
        val uid = Ui.signIn(rule, "dealer", mapOf("available_keys" to 12L))
        see("🔥 SPECIAL OFFERS")
        Ui.click(rule, "OK")
        return uid
    }

    @Test fun dashboardShowsLiveKeysOffersOnceAlertAdAndMenu() {
        // The alert and the ad are seeded before sign-in so the first dashboard load shows both.
        val alert = Ui.db.document("settings/dealer_alert")
        alert.set(mapOf("message" to "Stock audit on Friday", "active" to true, "timestamp" to 1L))
        Ui.db.document("settings/ads").set(mapOf("text" to "Festive sale", "link" to "https://ads.example/sale", "timestamp" to 1L))
        val uid = dealer()
        // The offers popup records today's date as dd-MM-yyyy in offers_prefs; that stored date is
        // what keeps it from showing again today.
        val today = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
        assertEquals(today, rule.activity.getSharedPreferences("offers_prefs", Context.MODE_PRIVATE).getString("last_offer_date", null))
        registeredCustomer("351000000000001", "Asha Rao", "9000000001", uid)
        registeredCustomer("351000000000002", "Bala Iyer", "9000000002", uid)
        registeredCustomer("351000000000003", "Chitra N", "9000000003", "otherDealer")
        // Raising the key count after the dashboard has loaded tests that the count is read live.
        Ui.db.document("users/$uid").update("available_keys", 13L)
        // 13 keys are available and 2 are used by this dealer's two customers, so the total is 15;
        // Chitra's customer is not counted.
        see("Dealer One|15|Total Keys|13|Available|2|Used")
        see("📢 Stock audit on Friday")
        Ui.click(rule, "🏷️ Festive sale")
        assertEquals("https://ads.example/sale", shadowOf(rule.activity).nextStartedActivity.dataString)

        // With the alert turned off and the popup already seen today, the dashboard shown after
        // returning from the calculator has neither.
        alert.update("active", false)
        Ui.click(rule, "Calculator")
        see("EMI Calculator")
        rule.onNodeWithContentDescription("Back").performClick()
        see("Dealer Dashboard")
        assertFalse(texts().contains("SPECIAL OFFERS") || texts().contains("Stock audit"))
    }

    @Test fun calculatorFiguresForShortAndLongTenure() {
        dealer()
        Ui.click(rule, "Calculator")
        Ui.type(rule, "Product Price", "10000")
        Ui.type(rule, "Tenure (1-12 months)", "2")
        // Both expectations keep the same sums: total = price + fee, down = 40% of total, finance
        // = total − down, EMI = finance / tenure, financer = finance − fee; for example 11400 ×
        // 0.4 = 4560, 6840 / 2 = 3420 and 6840 − 1400 = 5440.
        see("Processing Fee|₹1400.00|Total Amount|₹11400.00|Down Payment|₹4560.00|Finance Amount|₹6840.00|EMI|₹3420.00|Financer Amount|₹5440.00")
        rule.onNode(hasSetTextAction() and hasText("Tenure (1-12 months)")).performTextReplacement("9")
        see("Processing Fee|₹1700.00|Total Amount|₹11700.00|Down Payment|₹4680.00|Finance Amount|₹7020.00|EMI|₹780.00|Financer Amount|₹5320.00")
    }

    /**
     * Native graphics mode makes view.draw produce real pixels that ZXing can read.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun qrGeneratorDrawsACodeOfTheText() {
        dealer()
        Ui.click(rule, "QR Generator")
        Ui.type(rule, "Text or link", "upi://pay?pa=shop@bank")
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("QR Code").fetchSemanticsNodes().isNotEmpty() }
        val view = rule.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // getPixels fills one ARGB int per pixel, row by row, which is the form RGBLuminanceSource
        // takes.
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        // decode throws if no QR code is found in the image, which fails the test.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
        assertEquals("upi://pay?pa=shop@bank", read.text)
    }

    @Test fun topupsListTheDealersKeyTransfersNewestFirst() {
        val uid = dealer()
        val history = Ui.db.collection("transfer_history")
        // Two transfers to this dealer, from admin (10 keys, older) and from a distributor (5
        // keys, newer), and a third that goes to another dealer.
        history.add(mapOf("fromId" to "admin", "toId" to uid, "dealerName" to "Dealer One", "transferredByRole" to "admin",
            "transferredToRole" to "dealer", "amount" to 10L, "timestamp" to 1_000L))
        history.add(mapOf("dealerName" to "Dealer One", "amount" to 5L, "timestamp" to 2_000L, "transferredById" to "dist1",
            "transferredByRole" to "distributor", "toId" to uid, "fromId" to "dist1"))
        history.add(mapOf("fromId" to "admin", "toId" to "otherDealer", "amount" to 99L, "timestamp" to 3_000L))
        Ui.click(rule, "Topups")
        // The From line shows transferredByRole, not the sender's id.
        see("+5 keys|From: distributor")
        see("+10 keys|From: admin")
        // Newest first: the 5-key transfer, stamped 2000, appears before the 10-key one.
        assertTrue(texts().indexOf("+5 keys") < texts().indexOf("+10 keys"))
        assertFalse(texts().contains("+99 keys"))
    }

    @Test fun supportRequestNeedsBothFieldsThenIsSaved() {
        val uid = dealer()
        Ui.click(rule, "Support")
        Ui.type(rule, "Subject", "Key not applied")
        // With only the subject filled, the request is refused and nothing is written.
        Ui.click(rule, "Submit")
        assertEquals("Please fill all fields", Ui.toast())
        assertTrue(Ui.docs("support_requests").isEmpty())
        Ui.type(rule, "Message", "Customer key shows pending")
        Ui.click(rule, "Submit")
        assertEquals("Request submitted", Ui.toast())
        val request = Ui.docs("support_requests").single()
        // A saved request carries the dealer's uid and starts with status OPEN.
        assertEquals(listOf(uid, "Key not applied", "Customer key shows pending", "OPEN"),
            listOf("uid", "subject", "message", "status").map { request.getString(it) })
    }

    @Test fun reportsSumTheDealersCustomers() {
        val uid = dealer()
        // Adding a status pair to the first schedule entry replaces its status with Paid and
        // leaves the other five as generated.
        val paidFirst = generateEmiSchedule(11160.0, 6, "2026-09-01").mapIndexed { i, e -> if (i == 0) e + ("status" to "Paid") else e }
        registeredCustomer("351000000000001", "Asha Rao", "9000000001", uid, mapOf("emi_list" to paidFirst))
        registeredCustomer("351000000000002", "Bala Iyer", "9000000002", uid, mapOf("product_price" to "8000", "tenure" to "4",
            "processing_fee" to "400", "total_amount" to "9000", "down_payment" to "1000", "finance_amount" to "8000",
            "emi_list" to generateEmiSchedule(8000.0, 4, "2026-09-01")))
        registeredCustomer("351000000000003", "Chitra N", "9000000003", "otherDealer")
        Ui.click(rule, "Reports")
        // Sums over the dealer's two customers: price 12000 + 8000, fee 500 + 400, total 13160 +
        // 9000, down 2000 + 1000, finance 11160 + 8000; Asha's paid first EMI is the 1860
        // collected, and the outstanding amount is 19160 − 1860 = 17300.
        see("Customers|2|Total Investment|₹20000.00|Processing Fee|₹900.00|Total Amount|₹22160.00|Down Payment|₹3000.00|" +
            "Finance|₹19160.00|Collected EMI|₹1860.00|Outstanding EMI|₹17300.00")
    }
}
