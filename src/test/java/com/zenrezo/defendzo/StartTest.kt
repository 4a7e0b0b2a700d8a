/*
 * Checks MainActivity's first screen when no one is signed in, and the update prompt of
 * UpdateManager. The prompt depends on the version_code in settings/app_update: code 1 brings no
 * dialog, while code 2 brings one whose positive button opens apk_url in a viewer.
 */
package com.zenrezo.defendzo

import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenrezo.defendzo.utils.UpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsLoginWhenSignedOut() {
        // When no one is signed in, the start screen ends on the login screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Forgot password?")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasClickAction() and hasText("Login")).assertExists()
    }

    @Test fun updateOfferedOnlyForNewerVersionCode() {
        val update = Ui.db.document("settings/app_update")
        update.set(mapOf("version_code" to 1L, "apk_url" to "https://downloads.example/app.apk"))
        UpdateManager.checkAppUpdate(rule.activity)
        Ui.idle()
        // Code 1 gives no dialog and code 2 does, so the test relies on the installed build's
        // version code being 1.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        update.set(mapOf("version_code" to 2L, "apk_url" to "https://downloads.example/app.apk"))
        UpdateManager.checkAppUpdate(rule.activity)
        Ui.idle()
        // Accepting the dialog starts an ACTION_VIEW intent whose data is the apk_url.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.example/app.apk", opened.dataString)
    }
}
