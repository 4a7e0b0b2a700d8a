/*
 * Launches MainActivity under Robolectric with native graphics, points ApiClient.baseUrl at the
 * port BackendStandIn.start() returns, and waits up to five seconds for the login screen's "Forgot
 * password?" text. When the start.email property is set, it passes start.role (default dealer),
 * that email and start.password (default secret1) to Ui.account, logs in with Ui.login and waits
 * for the login screen to go. It then prints the screen texts one per line, saves the decor view
 * as target/screen.png and stops the backend.
 */
package com.zenrezo.defendzo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import backend.BackendStandIn
import com.zenrezo.defendzo.api.ApiClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The start command (tools/start.sh): MainActivity under Robolectric, as a user sees it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        ApiClient.baseUrl = "http://127.0.0.1:${BackendStandIn.start()}/"
        rule.waitUntil(5_000) { "Forgot password?" in rule.texts() }
        val email = System.getProperty("start.email")
        if (!email.isNullOrBlank()) {
            val password = System.getProperty("start.password") ?: "secret1"
            Ui.account(System.getProperty("start.role") ?: "dealer", email, password)
            Ui.login(rule, email, password)
            rule.waitUntil(5_000) { Ui.idle(); "Forgot password?" !in rule.texts() }
        }
        rule.waitForIdle()
        println("Screen texts:\n  " + rule.texts().replace("|", "\n  "))
        val view = rule.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        // FileOutputStream does not create missing directories, so target must exist before the
        // PNG is written.
        File("target").mkdirs()
        FileOutputStream("target/screen.png").use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        BackendStandIn.stop()
    }
}
