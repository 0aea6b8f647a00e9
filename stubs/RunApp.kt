// Launcher, not part of the app: it plays the phone's part. It starts the API stand-in (unless
// -Ddeli.api names a running one), has Robolectric start MainActivity pointed at it, lets the app run
// its own start, optionally types a login and opens a group as a user would (-Dapp.login=
// email:password:group name), stays up -Dapp.linger seconds, then writes a PNG of the screen.
package stubs

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.deli.intelligence.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

object RunApp {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("app.screenshot", args.firstOrNull() ?: "target/app.png")
        if (System.getProperty("deli.api") == null) {
            System.setProperty("deli.api", ApiStandIn().start(Integer.getInteger("app.port", 0)))
        }
        println("API: " + System.getProperty("deli.api"))
        val result = JUnitCore.runClasses(AppLauncher::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("示例应用").fetchSemanticsNodes().isEmpty() }
        System.getProperty("app.login")?.takeIf { it.isNotEmpty() }?.split(":")?.let { (email, password, group) ->
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            rule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
            rule.onNodeWithText("登录").performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithText(group).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(group).performClick()
        }
        val until = System.currentTimeMillis() + 1000L * Integer.getInteger("app.linger", 2)
        while (System.currentTimeMillis() < until) { Thread.sleep(100); rule.waitForIdle() }

        val window = rule.activity.window
        val decor = window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var rc = -1
        PixelCopy.request(window, Rect(0, 0, decor.width, decor.height), bmp, { rc = it }, Handler(Looper.getMainLooper()))
        while (rc == -1) shadowOf(Looper.getMainLooper()).idle()
        val out = File(System.getProperty("app.screenshot")).absoluteFile.apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity rendered to $out (${bmp.width}x${bmp.height})")
    }
}
