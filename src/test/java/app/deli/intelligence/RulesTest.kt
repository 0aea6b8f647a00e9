/*
 * Drives the app through its screens against a local API server and checks the refusals, empty
 * states, failures and formatting the screens rest on. Each UI test starts with launch or login,
 * then types and clicks by visible Chinese labels and waits for the text the app should show.
 * Several tests stop the server mid-test with api.shutdown so the next request fails and the
 * screen must offer 重试. One test swaps the JVM time zone and restores it, and the last checks the
 * money formatter directly.
 */
package app.deli.intelligence

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import app.deli.intelligence.data.SessionStore
import app.deli.intelligence.data.TokenPairDto
import app.deli.intelligence.data.UserDto
import app.deli.intelligence.ui.wallet.money
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTestBase() {

    @Test fun aSavedSessionTheServerRefusesGoesToLogin() {
        // Stores a token that the server never issued, so the app must fall back to the login
        // screen.
        SessionStore(ApplicationProvider.getApplicationContext()).save(TokenPairDto("stale-token", UserDto("u-10000001", ALICE)))
        launch()
        waitFor("没有账号，去注册")
    }

    @Test fun inviteRefusalsAreShownInChinese() {
        launch()
        waitFor("没有账号，去注册")
        click("没有账号，去注册")
        type("邮箱", "newbie@deli.test")
        type("密码（至少 8 位）", "newbie-pass")
        type("邀请码", "NOPE1234")
        click("注册并登录")
        waitFor("邀请码无效或已过期")
        // The field still holds NOPE1234 after the refusal, so it is found by that text and
        // emptied before the next code goes in.
        rule.onNodeWithText("NOPE1234").performTextClearance()
        type("邀请码", "USEDUP00")
        click("注册并登录")
        waitFor("邀请码已被用尽")
    }

    @Test fun sendRefusalsAreShownInChineseAndLeaveTheRowPending() {
        login()
        openGroup("德利交流群")
        // Each send waits until the pending marker 发送中 is gone, so that all five land before the
        // sixth, which the server refuses as too fast.
        for (i in 1..5) {
            type("说点什么…", "第 $i 条")
            click("发送")
            waitFor("第 $i 条")
            until { !has("发送中", substring = true) }
        }
        type("说点什么…", "第 6 条")
        click("发送")
        waitFor("发得太快了，歇一下")
        // The refused message stays listed as pending rather than vanishing.
        assertTrue(has("发送中", substring = true))
        type("说点什么…", "一起赌博")
        click("发送")
        waitFor("消息含敏感词，已被拦截")
        rule.onNodeWithContentDescription("返回").performClick()
        openGroup("旧群")
        type("说点什么…", "还有人吗")
        click("发送")
        waitFor("群已冻结，只有管理员能发言")
    }

    @Test fun aMutedMemberIsRefusedAndAFrozenEmptyWalletSaysSo() {
        login("dave@deli.test", "dave-pass-44")
        openGroup("德利交流群")
        type("说点什么…", "我能说话吗")
        click("发送")
        waitFor("你已被禁言")
        rule.onNodeWithContentDescription("返回").performClick()
        click("钱包")
        waitFor("还没有流水。充值或成交后会在这里出现。")
        assertTrue(has("frozen"))
        // With the server stopped, the refresh fails and the wallet screen offers 重试.
        api.shutdown()
        click("刷新")
        waitFor("重试")
    }

    @Test fun redPacketDialogBranches() {
        login()
        // Posts as Alice an equal packet of 400000 micro-units in 4 shares, which is 0.10 USDT
        // each by the scale checked in the last test. The packets are then picked by share count:
        // 4 is Alice's own, 1 is finished, 2 has expired, and 3 fails once the server is down.
        call("POST", "/groups/g-1/red-packets", """{"total_micro":400000,"count":4,"type":"equal"}""", token(ALICE, "alice-pass-1"))
        openGroup("德利交流群")
        click("4 个红包")
        waitFor("你发的红包")
        click("关闭")
        click("1 个红包")
        waitFor("手慢了，红包派完了")
        click("关闭")
        click("2 个红包")
        waitFor("红包已过期")
        click("关闭")
        api.shutdown()
        click("3 个红包")
        waitFor("Failed to connect", substring = true)
    }

    @Test fun anEmptyListOffersRefreshAndAFailedRefreshABanner() {
        login("erin@deli.test", "erin-pass-55")
        waitFor("还没有加入任何群")
        assertTrue(has("0 个群 · 0 条未读"))
        api.shutdown()
        click("刷新")
        waitFor("重试")
        assertTrue(has("Failed to connect", substring = true))
    }

    @Test fun aFailedChatLoadShowsRetry() {
        login()
        api.shutdown()
        click("德利交流群")
        waitFor("重试")
        assertTrue(has("Failed to connect", substring = true))
    }

    @Test fun theSendDialogRejectsACountOutsideOneToHundred() {
        login()
        openGroup("德利交流群")
        rule.onNodeWithContentDescription("发红包").performClick()
        type("总金额（USDT）", "10")
        // Clears the count field, found by its text "5", before typing 101.
        rule.onNodeWithText("5").performTextClearance()
        type("红包个数", "101")
        // A count of 101 is outside 1~100, so the hint shows and the send button stays disabled.
        waitFor("每份至少 0.01 USDT，个数 1~100")
        rule.onNodeWithText("塞钱进红包").assertIsNotEnabled()
    }

    @Test fun messageTimesShowInTheLocalZone() {
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, so the finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            login()
            openGroup("德利交流群")
            waitFor("09:05")
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun moneyTruncatesToCentsAndGroupsThousands() {
        // 1_234_567_890 micro-units are 1234.56789 USDT, cut to 1,234.56 rather than rounded up to
        // .57.
        assertEquals("1,234.56", money(1_234_567_890))
        // -1.005 becomes -1.00, so the cut goes toward zero rather than to -1.01.
        assertEquals("-1.00", money(-1_005_000))
    }
}
