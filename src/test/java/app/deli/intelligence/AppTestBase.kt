package app.deli.intelligence

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ApiStandIn

/** MainActivity in Robolectric against a fresh API stand-in on this machine; a tall screen shows whole chats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    protected val api = ApiStandIn()
    protected val base = api.start().also { System.setProperty("deli.api", it) }
    private val scenarios = ArrayList<ActivityScenario<MainActivity>>()

    @After fun stop() {
        stopActivities()
        api.shutdown()
    }

    fun launch() {
        // The view-model factory keeps the first test's Application in a static; a new one per test, as per process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenarios += ActivityScenario.launch(MainActivity::class.java)
    }

    fun activity(block: (MainActivity) -> Unit) { scenarios.last().onActivity(block) }

    fun stopActivities() {
        scenarios.forEach { it.close() }
        scenarios.clear()
    }

    /** Gives the sockets on other threads a moment, then lets the main thread catch up. */
    fun settle() {
        Thread.sleep(1000)
        rule.waitForIdle()
    }

    fun has(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [condition], running what other threads posted to the main looper meanwhile. */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitFor(text: String, substring: Boolean = false) = until { has(text, substring) }

    fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()

    /** Types into the text field that shows [label] (its placeholder or its text). */
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    /** Starts the app and logs in through the login screen. */
    fun login(email: String = ALICE, password: String = "alice-pass-1") {
        launch()
        waitFor("没有账号，去注册")
        type("邮箱", email)
        type("密码（至少 8 位）", password)
        click("登录")
        waitFor("个群 · ", substring = true)
    }

    fun openGroup(name: String) {
        click(name)
        waitFor("说点什么…")
        until { !has("加载中…") }
    }

    /** Lets [seconds] pass on the main looper's clock (delayed work such as a reconnect). */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Another user's call to the API, made outside the app. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val req = Request.Builder().url(base + path).method(method, body?.toRequestBody("application/json".toMediaType()))
        token?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    fun token(email: String, password: String) =
        call("POST", "/auth/login", """{"email":"$email","password":"$password"}""")["access_token"]!!.jsonPrimitive.content

    companion object {
        const val ALICE = "alice@deli.test"
        private val http = OkHttpClient()
    }
}
