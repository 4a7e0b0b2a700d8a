package com.zenrezo.defendzo

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.auth.FirebaseAuth
import com.razorpay.Checkout
import com.zenrezo.defendzo.workers.AutoReminderWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The delayed update check, the EMI reminder worker and key purchases. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AccountJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    @After fun close() { scenario?.close() }

    @Test fun updateDialogOpensTheApkThreeSecondsAfterStart() {
        Ui.db.document("settings/app_update").set(mapOf("version_code" to 2L, "apk_url" to "https://downloads.example/v2.apk"))
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Ui.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Ui.idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.example/v2.apk", opened.dataString)
    }

    @Test fun reminderWorkerPostsOneNotificationOnlyWhenEmisAreDue() {
        val uid = Ui.account("dealer")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dealer@test.in", "secret1")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun work() = runBlocking { TestListenableWorkerBuilder<AutoReminderWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), work())
        assertTrue(notifications.allNotifications.isEmpty())

        // Seeded as the due query reads them (emi_paid_count, emi_dates, numeric tenure and emi).
        val dates = mapOf("emi_paid_count" to 1L, "emi_dates" to listOf(1_788_000_000_000L, 1_790_600_000_000L),
            "tenure" to 2L, "emi" to 1860.0)
        registeredCustomer("351000000000011", "Asha Rao", "9000000001", uid, dates)
        registeredCustomer("351000000000012", "Bala Iyer", "9000000002", uid, dates)
        assertEquals(ListenableWorker.Result.success(), work())
        val text = notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, "Asha Rao" in text && "Bala Iyer" in text)
    }

    @Test fun purchaseKeyCreditsOnlyAPaidOffer() {
        launch()
        val uid = Ui.signIn(rule, "dealer", mapOf("available_keys" to 5L))
        rule.waitUntil(5_000) { Ui.idle(); rule.onAllNodes(hasText("Dealer Dashboard")).fetchSemanticsNodes().isNotEmpty() }
        Ui.click(rule, "Purchase Key")
        Ui.click(rule, "Buy 3 & Get 1 FREE")
        assertEquals("❌ Payment Failed", Ui.toast())
        assertEquals(5L, Ui.doc("users/$uid").getLong("available_keys"))
        assertTrue(Ui.docs("transfer_history").isEmpty())

        Checkout.testPaymentId = "pay_1"
        Ui.click(rule, "Buy 3 & Get 1 FREE")
        assertEquals(9L, Ui.doc("users/$uid").getLong("available_keys"))
        val log = Ui.docs("transfer_history").single()
        assertEquals(listOf(uid, 4L, "pay_1", "online_payment"),
            listOf("toId", "amount", "paymentId", "transferredByRole").map { log.get(it) })
    }
}
