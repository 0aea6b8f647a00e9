/*
 * End-to-end tests that start MainActivity under Robolectric against the local API server from
 * AppTestBase. They drive the app only through visible text, content descriptions and semantics.
 * Most tests log in through the login screen first, then move around by clicking labels and wait
 * for an expected line before they assert anything. Some tests call the API from outside the app,
 * the way another user would, to check live delivery, unread counts and stored messages. The last
 * test skips the app's own screens and puts the list item lambda classes and the list-screen
 * restart class straight into setContent.
 */
package app.deli.intelligence

import android.app.Application
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.deli.intelligence.data.ApiClient
import app.deli.intelligence.data.GroupUi
import app.deli.intelligence.data.MessageUi
import app.deli.intelligence.data.SessionStore
import app.deli.intelligence.data.WalletUi
import app.deli.intelligence.ui.chat.ChatScreenItemsContent
import app.deli.intelligence.ui.chat.ChatScreenItemsContentType
import app.deli.intelligence.ui.chat.ChatScreenItemsDefaultContentType
import app.deli.intelligence.ui.chat.ChatScreenItemsKey
import app.deli.intelligence.ui.chat.ConversationListScreenRestart
import app.deli.intelligence.ui.chat.MessagesTabItemsContent
import app.deli.intelligence.ui.chat.MessagesTabItemsContentType
import app.deli.intelligence.ui.chat.MessagesTabItemsDefaultContentType
import app.deli.intelligence.ui.chat.MessagesTabItemsKey
import app.deli.intelligence.ui.theme.DeliTheme
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/JOBS.md, each driven from MainActivity. */
class JobsTest : AppTestBase() {
    /**
     * The Robolectric Application, the same one that the activity and SessionStore use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun startResumesASavedSessionTheServerAccepts() {
        // A token is saved straight from the API before launch, so the app must open on the group
        // list without showing the login screen.
        val store = SessionStore(app)
        store.save(ApiClient(base, store).login(ALICE, "alice-pass-1"))
        launch()
        waitFor("3 个群 · 9 条未读")
    }

    @Test fun loginNeedsAnAtAndEightCharactersAndReportsAWrongPassword() {
        launch()
        waitFor("没有账号，去注册")
        // With no @ in the email the login button stays disabled, even though the password has
        // eight characters.
        type("邮箱", "alice")
        type("密码（至少 8 位）", "wrong-pw")
        rule.onNodeWithText("登录").assertIsNotEnabled()
        // The field is now found by its current text, since it is no longer empty, and the suffix
        // is added to the end.
        type("alice", "@deli.test")
        rule.onNodeWithText("登录").assertIsEnabled()
        click("登录")
        // The format is valid but the password is wrong, so the request reaches the server and its
        // error is shown.
        waitFor("邮箱或密码不对")
        // The password field shows no readable text, so it is found by its Password semantics key
        // instead.
        val password = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        password.performTextClearance()
        // Seven characters keep the button disabled; the next input brings the length to twelve.
        password.performTextInput("alice-p")
        rule.onNodeWithText("登录").assertIsNotEnabled()
        password.performTextInput("ass-1")
        click("登录")
        waitFor("3 个群 · 9 条未读")
    }

    @Test fun registeringWithAnInviteCodeLogsInToTheInvitesGroup() {
        launch()
        waitFor("没有账号，去注册")
        click("没有账号，去注册")
        type("邮箱", "newbie@deli.test")
        type("密码（至少 8 位）", "newbie-pass")
        // The register button stays disabled until an invite code is entered.
        rule.onNodeWithText("注册并登录").assertIsNotEnabled()
        type("邀请码", "WELCOME8")
        click("注册并登录")
        // The new account joins only the group its code invites it to, so the summary shows one
        // group and no unread messages.
        waitFor("1 个群 · 0 条未读")
        assertTrue(has("德利交流群"))
    }

    @Test fun listShowsNamesNoticesMembersUnreadAndFrozen() {
        login()
        waitFor("3 个群 · 9 条未读")
        // Each label is also passed as the assertion message, so a failure names the text that is
        // missing.
        listOf("德利交流群", "群内禁止发广告", "行情讨论", "2 人", "旧群", "1 人", "已冻结", "8").forEach { assertTrue(it, has(it)) }
    }

    @Test fun openingAGroupDrawsEveryMessageKindAndClearsItsUnread() {
        login()
        openGroup("德利交流群")
        listOf("4 人", "公告：群内禁止发广告", "Bob 创建了群聊", "大家好，欢迎入群", "TRC20 地址",
            "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE", "3 个红包", "Carol").forEach { assertTrue(it, has(it)) }
        // The image has no text, so it is found by the "图片" description that RemoteImage sets.
        rule.onNodeWithContentDescription("图片").assertExists()
        click("视频")
        // Robolectric records the intent instead of starting a player, so the test can check its
        // action and link.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The expected link is the media path at the server root, with the API prefix taken out of
        // base.
        assertEquals("$base/media/clip.mp4".replace("/api/v1", ""), started.dataString)
        rule.onNodeWithContentDescription("返回").performClick()
        // Leaving the chat after reading it lowers the list total to one unread message.
        waitFor("3 个群 · 1 条未读")
        // A history that comes back after another group was opened stays out of that group's chat.
        api.slow["/groups/g-1/messages"] = 2000
        // The group is opened and left at once, so its delayed history response arrives while
        // another chat is on screen.
        click("德利交流群")
        rule.onNodeWithContentDescription("返回").performClick()
        openGroup("行情讨论")
        // Three seconds is longer than the two-second delay, so the late response has arrived
        // before the check runs.
        Thread.sleep(3000)
        until { has("2 人") && !has("大家好，欢迎入群") }
    }

    @Test fun sendingATextReplacesThePendingRowAndIgnoresBlanks() {
        login()
        openGroup("德利交流群")
        // A click with an empty field must send nothing.
        click("发送")
        type("说点什么…", "你好，我是 Alice")
        click("发送")
        waitFor("你好，我是 Alice")
        // The optimistic row is replaced once the server replies, so the pending marker has to
        // disappear.
        until { !has("发送中", substring = true) }
        val items = call("GET", "/groups/g-1/messages", token = token(ALICE, "alice-pass-1"))["items"]!!.jsonArray
        // Checks the server's own copy: 9 items, and the last one holds the typed text.
        assertEquals(9, items.size)
        assertEquals("你好，我是 Alice", items.last().jsonObject["content"]!!.jsonObject["text"]!!.jsonPrimitive.content)
    }

    @Test fun liveMessagesShowInTheChatBumpOtherGroupsAndSurviveADrop() {
        login()
        val bob = token("bob@deli.test", "bob-pass-22")
        // Gives the app's live connection time to open before another user posts.
        settle()
        call("POST", "/groups/g-2/messages", text("行情来了"), bob)
        // A message in a group that is not open raises the list total from 9 to 10 unread.
        waitFor("3 个群 · 10 条未读")
        openGroup("德利交流群")
        call("POST", "/groups/g-1/messages", text("Bob 在线"), bob)
        waitFor("Bob 在线")
        // Registers a new user outside the app, so a sender the chat has never seen posts live.
        val newbie = call("POST", "/auth/register", """{"email":"newbie@deli.test","password":"newbie-pass","invite_code":"WELCOME8"}""")
        call("POST", "/groups/g-1/messages", text("新人报到"), newbie["access_token"]!!.jsonPrimitive.content)
        waitFor("新人报到")
        assertTrue(has("newbie"))
        // Cuts every open connection; pass then moves the main looper clock forward 4 seconds so a
        // delayed reconnect can run.
        api.dropConnections()
        settle()
        pass(4)
        settle()
        // If this message arrives after the drop, the chat has reconnected.
        call("POST", "/groups/g-1/messages", text("断线重连"), bob)
        waitFor("断线重连")
    }

    @Test fun claimingARedPacketShowsTheAmountAndCreditsTheWallet() {
        login()
        openGroup("德利交流群")
        click("3 个红包")
        waitFor("3.00 USDT · 3 个 · 拼手气红包")
        // Before the packet is opened, none of its 3 shares has been taken.
        assertTrue(has("已领 0/3 · 剩余 3.00"))
        click("开")
        waitFor("你抢到 ", substring = true)
        assertTrue(has("已领 1/3", substring = true))
        // The claimer's name and id appear in the claim list.
        assertTrue(has("Alice") && has("u-1****0001"))
        click("收下")
        waitFor("已领取")
        rule.onNodeWithContentDescription("返回").performClick()
        // The wallet ledger must list the claim.
        click("钱包")
        waitFor("领红包")
    }

    @Test fun sendingARedPacketDebitsTheWalletAndPostsTheBubble() {
        login()
        openGroup("德利交流群")
        rule.onNodeWithContentDescription("发红包").performClick()
        waitFor("塞钱进红包")
        click("普通")
        // 0.01 split over the packet's 5 shares is below the per-share minimum shown in the hint,
        // so the button stays disabled; 0.05 gives exactly 0.01 per share.
        type("总金额（USDT）", "0.01")
        assertTrue(has("每份至少 0.01 USDT，个数 1~100"))
        rule.onNodeWithText("塞钱进红包").assertIsNotEnabled()
        rule.onNodeWithText("0.01").performTextClearance()
        type("总金额（USDT）", "0.05")
        click("塞钱进红包")
        waitFor("5 个红包")
        rule.onNodeWithContentDescription("返回").performClick()
        click("钱包")
        waitFor("发红包")
        // 100.00 minus 0.05 leaves 99.95, and the debit appears as its own ledger row.
        assertTrue(has("99.95") && has("-0.05"))
    }

    @Test fun walletShowsBalanceFrozenAndLedgerRows() {
        login()
        click("钱包")
        waitFor("链上入金")
        listOf("可用余额", "100.00", "USDT", "冻结 0.00", "充值", "+100.00", "余 100.00").forEach { assertTrue(it, has(it)) }
        // Refreshing reloads the ledger, and the deposit row is still there.
        click("刷新")
        waitFor("链上入金")
    }

    @Test fun profileShowsTheAccountAndOpensTheWallet() {
        login()
        click("我的")
        waitFor(ALICE)
        assertTrue(has("A") && has("100.00 USDT"))
        // An unfinished item shows its label but does not respond to clicks.
        rule.onNodeWithText("开发中").assertHasNoClickAction()
        click("钱包余额")
        waitFor("可用余额")
    }

    @Test fun logoutClearsTheSessionAndARestartStaysLoggedOut() {
        login()
        // The logout button's content description includes the account email.
        rule.onNodeWithContentDescription("退出 $ALICE").performClick()
        waitFor("没有账号，去注册")
        // Logging out also empties the stored token, not only the screen.
        assertNull(SessionStore(app).accessToken)
        // Closing and launching again acts as a restart with no saved session, so the login screen
        // shows again.
        stopActivities()
        launch()
        waitFor("没有账号，去注册")
    }

    @Test fun marketTabShowsThePlaceholder() {
        login()
        click("行情")
        waitFor("行情模块开发中")
    }

    @Test fun tabsSwitchAndReturnToMessagesWhenTheSessionChanges() {
        login()
        click("钱包")
        waitFor("可用余额")
        click("我的")
        waitFor("退出登录")
        click("退出登录")
        waitFor("没有账号，去注册")
        type("邮箱", ALICE)
        type("密码（至少 8 位）", "alice-pass-1")
        click("登录")
        // After logging back in the app opens on the messages tab, not the profile tab it was on
        // before.
        waitFor("3 个群 · 9 条未读")
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun compiledFormClassesComposeRowsAndReRunTheList() {
        launch()
        // Two groups built by hand; the list summary checked below counts them and their unread
        // messages.
        val groups = listOf(GroupUi("g-1", "德利交流群", "", 4, 2, false, null), GroupUi("g-3", "旧群", "", 1, 0, true, null))
        val messages = listOf(MessageUi("m-1", 1, false, "u-10000002", "Bob", "text", "早上好", "", "", null, "09:00"))
        // Index 1 goes through the key lambda and gives the second group's id.
        assertEquals("g-3", MessagesTabItemsKey({ g: GroupUi -> g.id }, groups).invoke(1))
        // The default content type gives null for every item.
        assertNull(MessagesTabItemsContentType(MessagesTabItemsDefaultContentType.INSTANCE, groups).invoke(0))
        assertEquals("m-1", ChatScreenItemsKey({ m: MessageUi -> m.id }, messages).invoke(0))
        assertNull(ChatScreenItemsContentType(ChatScreenItemsDefaultContentType.INSTANCE, messages).invoke(0))
        val opened = ArrayList<String>()
        val tabs = ArrayList<String>()
        activity { it.setContent { DeliTheme(true) {
            LazyColumn {
                // Each class is cast to the item-content lambda type so that LazyColumn's items
                // accepts it.
                items(groups.size, itemContent = MessagesTabItemsContent(groups) { id: String -> opened += id } as @Composable LazyItemScope.(Int) -> Unit)
                items(messages.size, itemContent = ChatScreenItemsContent(messages, emptyMap<String, Any>()) { _: String -> } as @Composable LazyItemScope.(Int) -> Unit)
            }
        } } }
        waitFor("早上好")
        click("旧群")
        // A click passes only the group id to the callback.
        assertEquals(listOf("g-3"), opened)
        activity { it.setContent { DeliTheme(true) {
            // Called with changed 0 on the current composer, so it composes the list screen like
            // an ordinary call, error text included.
            ConversationListScreenRestart(groups, false, "出错了", ALICE, 0, WalletUi(), { t: String -> tabs += t }, {}, {}, {}, {}, 0, 0)
                .invoke(currentComposer, 0)
        } } }
        waitFor("2 个群 · 2 条未读")
        assertTrue(has("出错了"))
        click("行情")
        // The market tab arrives as index 1, which the restart function passes on as the text "1".
        assertEquals(listOf("1"), tabs)
    }

    /**
     * Builds a text message body. The client id comes from the body's hash, so two equal bodies
     * get the same id.
     */
    private fun text(body: String) = """{"type":"text","content":{"text":"$body"},"client_msg_id":"t-${body.hashCode()}"}"""
}
