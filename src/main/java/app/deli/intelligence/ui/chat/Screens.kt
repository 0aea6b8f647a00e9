/*
 * Compose screens for the group-chat app: a tabbed home shell and a single chat screen.
 * ConversationListScreen picks one of four tab bodies by an integer index and always draws TabBar
 * beneath it. The messages tab chooses between a skeleton, an empty state and a keyed list of
 * GroupRow. ChatScreen stacks a top bar, an optional notice, an error banner, the message list and
 * Composer, and MessageRow dispatches on each message's type string. Apart from the red-packet
 * dialog flag and the list scroll state, all state arrives as parameters, and every user action
 * leaves through a callback.
 */
package app.deli.intelligence.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.deli.intelligence.data.ChatUi
import app.deli.intelligence.data.GroupUi
import app.deli.intelligence.data.MessageUi
import app.deli.intelligence.data.RedPacketSheet
import app.deli.intelligence.data.RpMeta
import app.deli.intelligence.data.WalletUi
import app.deli.intelligence.ui.market.MarketScreen
import app.deli.intelligence.ui.profile.ProfileScreen
import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcRadius
import app.deli.intelligence.ui.theme.FcSize
import app.deli.intelligence.ui.theme.FcSpace
import app.deli.intelligence.ui.wallet.WalletScreen

/**
 * Stateless shell where the caller owns the tab index. Indexes 1 to 3 pick market, wallet or
 * profile, and any other value falls to the messages body, including 0 and out-of-range numbers.
 * Each body gets weight(1f) so it fills the height left above the tab bar.
 */
@Composable
fun ConversationListScreen(
    groups: List<GroupUi>,
    syncing: Boolean,
    error: String?,
    email: String,
    tab: Int,
    wallet: WalletUi,
    onSelectTab: (Int) -> Unit,
    onOpen: (String) -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onRefreshWallet: () -> Unit,
) {
    val c = DeliTokens.colors
    // Only the status-bar inset is applied here; the navigation-bar inset is applied inside
    // TabBar, so the two system insets are split between top and bottom.
    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding()) {
        when (tab) {
            TAB_MARKET -> MarketScreen(Modifier.weight(1f))
            TAB_WALLET -> WalletScreen(wallet, onRefreshWallet, Modifier.weight(1f))
            // The profile screen's wallet entry switches to the wallet tab through the same
            // onSelectTab callback, not through separate navigation.
            TAB_PROFILE -> ProfileScreen(email, wallet, { onSelectTab(TAB_WALLET) }, onLogout, Modifier.weight(1f))
            else -> MessagesTab(groups, syncing, error, email, onOpen, onRefresh, onLogout, Modifier.weight(1f))
        }
        // Placed after the weighted body, so it keeps its natural height at the bottom of the
        // column.
        TabBar(tab, onSelectTab)
    }
}

/**
 * onRetry receives the shell's onRefresh, and both the error banner and the empty-state button use
 * it.
 */
@Composable
private fun MessagesTab(
    groups: List<GroupUi>,
    syncing: Boolean,
    error: String?,
    email: String,
    onOpen: (String) -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Subtitle example: 3 groups with unread counts 2, 0 and 5 give "3 个群 · 7 条未读"; while syncing
    // it shows the syncing label instead.
    Column(modifier) {
        // 顶栏：标题 + 图标按钮（搜索 / 创建 / 登出）
        ScreenTopBar(
            title = "消息",
            subtitle = if (syncing) "同步中…" else "${groups.size} 个群 · ${groups.sumOf { it.unread }} 条未读",
        ) {
            IconAction(Icons.Filled.Search, "搜索") {} // 占位
            IconAction(Icons.Filled.Add, "新建群") {}  // 占位
            // The email is folded into the icon's label text, so the logout action names the
            // signed-in account.
            IconAction(Icons.AutoMirrored.Filled.Logout, "退出 $email", onLogout)
        }
        // 搜索条
        SearchField("搜索群名 / 群 ID")
        // 错误横幅，带重试入口
        if (error != null) {
            // Shown whenever error is non-null, independent of which body the when below picks.
            ErrorBanner(error, onRetry)
        }
        Spacer(Modifier.height(6.dp))

        // Branch order matters. Syncing with no groups shows skeletons. No groups with no error
        // shows the empty state. Everything else gets the list, so an empty list with an error
        // leaves only the banner visible, and syncing with existing groups keeps the old rows on
        // screen.
        when {
            syncing && groups.isEmpty() -> LoadingRows()
            groups.isEmpty() && error == null -> EmptyGroups(onRetry)
            else -> LazyColumn(Modifier.weight(1f)) {
                // Keying by group id keeps row identity across reorders. LazyColumn throws if two
                // items share a key, so group ids must be unique.
                items(groups, key = { it.id }) { g -> GroupRow(g) { onOpen(g.id) } }
            }
        }
    }
}

/** 一行群会话。全 token，无裸色。 */
@Composable
fun GroupRow(g: GroupUi, onClick: () -> Unit) {
    // One fixed-height pressable row: avatar, a weighted middle column with name and subtitle,
    // then the unread badge at the end.
    val c = DeliTokens.colors
    Row(
        Modifier
            .fillMaxWidth()
            .height(FcSpace.rowConversation)
            .pressable(onClick = onClick)
            .padding(horizontal = FcSpace.screenH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar falls back to the name's first character, which is empty for an empty name.
        // The online flag is driven by unread > 0, not by any presence data.
        GroupAvatar(
            imageUrl = null,
            fallback = g.name.take(1),
            size = FcSize.avatarGroup,
            online = g.unread > 0,
        )
        Spacer(Modifier.width(FcSpace.sm))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the name take only the width it needs, so the
                // frozen chip sits right after it. A long name is ellipsized instead of pushing
                // the chip off the row.
                Text(
                    g.name,
                    color = c.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The frozen chip appears only when the group is frozen, and its spacer is added
                // only with it.
                if (g.frozen) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(FcRadius.xs))
                            .background(c.dangerStrong.copy(alpha = 0.18f))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text("已冻结", color = c.negative, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // Example: a blank notice with 12 members shows "12 人". Whitespace-only notices also
            // count as blank.
            Text(
                // 无公告时显示成员数
                text = if (g.notice.isBlank()) "${g.members} 人" else g.notice,
                color = c.inkMuted,
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(FcSpace.xs))
        Box(contentAlignment = Alignment.CenterEnd) {
            UnreadBadge(count = g.unread)
        }
    }
}

/**
 * Four static placeholder rows that reuse GroupRow's row height, padding and avatar size, so the
 * list does not jump when real rows replace them.
 */
@Composable
private fun LoadingRows() {
    val c = DeliTokens.colors
    Column {
        repeat(4) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(FcSpace.rowConversation)
                    .padding(horizontal = FcSpace.screenH),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 占位骨架
                Box(Modifier.size(FcSize.avatarGroup).clip(RoundedCornerShape(FcRadius.avatarTile)).background(c.sunken))
                Spacer(Modifier.width(FcSpace.sm))
                Column {
                    Box(
                        Modifier
                            .width(140.dp)
                            .height(12.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(c.sunken)
                    )
                    Spacer(Modifier.height(8.dp))
                    Box(
                        Modifier
                            .width(200.dp)
                            .height(10.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(c.sunken)
                    )
                }
            }
        }
    }
}

/**
 * fillMaxSize fills the space left under the top bar and search field, and the message and button
 * are centered in it.
 */
@Composable
private fun EmptyGroups(onRetry: () -> Unit) {
    val c = DeliTokens.colors
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("还没有加入任何群", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "等群主发邀请码，或后台把你拉进群后刷新。",
            color = c.inkMuted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(20.dp))
        // clip comes before background so the fill is a rounded pill. pressable comes before the
        // inner padding, so the padded area is part of the tap target.
        Row(
            Modifier
                .clip(RoundedCornerShape(FcRadius.pill))
                .background(c.brand)
                .pressable(onClick = onRetry)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp), tint = c.bg)
            Spacer(Modifier.width(6.dp))
            Text("刷新", color = c.bg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 内嵌错误横幅（不用弹窗）。 */
@Composable
fun ErrorBanner(message: String, onRetry: () -> Unit) {
    // Modifier order builds an inset card: the outer padding keeps it off the screen edges, then
    // clip, tint and border shape it, and the inner padding spaces the text from the border.
    val c = DeliTokens.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = FcSpace.screenH, vertical = 6.dp)
            .clip(RoundedCornerShape(FcRadius.sm))
            .background(c.dangerStrong.copy(alpha = 0.12f))
            .border(1.dp, c.dangerStrong.copy(alpha = 0.35f), RoundedCornerShape(FcRadius.sm))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes weight(1f), so long errors wrap while the retry link stays at the
        // trailing edge.
        Text(message, color = c.negative, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(
            "重试",
            color = c.brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(FcRadius.xs))
                .pressable(onClick = onRetry)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** 底部 Tab 栏（4 项）。 */
@Composable
private fun TabBar(tab: Int, onSelectTab: (Int) -> Unit) {
    // A 1dp divider over a 56dp row, with each of the four items weighted equally so each takes a
    // quarter of the width.
    val c = DeliTokens.colors
    Column(Modifier.background(c.surface).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        Row(
            Modifier.fillMaxWidth().height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is equality with the TAB_ constants. A tab value outside 0 to 3 highlights
            // no item even though the shell shows the messages body.
            TabItem("消息", Icons.Outlined.ChatBubbleOutline, tab == TAB_MESSAGES, modifier = Modifier.weight(1f)) { onSelectTab(TAB_MESSAGES) }
            TabItem("行情", Icons.AutoMirrored.Outlined.ShowChart, tab == TAB_MARKET, modifier = Modifier.weight(1f)) { onSelectTab(TAB_MARKET) }
            TabItem("钱包", Icons.Outlined.AccountBalanceWallet, tab == TAB_WALLET, modifier = Modifier.weight(1f)) { onSelectTab(TAB_WALLET) }
            TabItem("我的", Icons.Outlined.Person, tab == TAB_PROFILE, modifier = Modifier.weight(1f)) { onSelectTab(TAB_PROFILE) }
        }
    }
}

/**
 * One tab cell whose icon and label share the same tint. The badge is drawn only when the count is
 * positive.
 */
@Composable
private fun TabItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badge: Int = 0,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val c = DeliTokens.colors
    val tint = if (selected) c.brand else c.inkDim
    // The whole 56dp cell, not just the icon, is the press target.
    Box(modifier.height(56.dp).pressable(onClick = onClick), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                Icon(icon, label, Modifier.size(21.dp), tint = tint)
                if (badge > 0) {
                    // Aligned to the icon's top-end corner, and the start and bottom padding push
                    // the badge further right and up, off the icon.
                    Box(Modifier.align(Alignment.TopEnd).padding(start = 10.dp, bottom = 10.dp)) {
                        UnreadBadge(count = badge, muted = true)
                    }
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(label, color = tint, fontSize = 10.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, lineHeight = 14.sp)
        }
    }
}

/**
 * The values match TabBar's left-to-right order and the when in ConversationListScreen.
 */
private const val TAB_MESSAGES = 0
private const val TAB_MARKET = 1
private const val TAB_WALLET = 2
private const val TAB_PROFILE = 3

/**
 * The caller owns all chat state, the red-packet metadata and the claim sheet. Only the send
 * dialog's visibility and the scroll position are held here.
 */
@Composable
fun ChatScreen(
    chat: ChatUi,
    rpMeta: Map<String, RpMeta>,
    sheet: RedPacketSheet?,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onRetry: () -> Unit,
    onOpenRedPacket: (String) -> Unit,
    onClaimRedPacket: () -> Unit,
    onCloseRedPacket: () -> Unit,
    onSendRedPacket: (totalMicro: Long, count: Int, type: String) -> Unit,
) {
    val c = DeliTokens.colors
    // Held with plain remember, so an open dialog is lost if ChatScreen leaves composition or the
    // activity is recreated.
    var showRedPacketDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // 新消息自动贴底
    LaunchedEffect(chat.messages.size) {
        if (chat.messages.isNotEmpty()) listState.animateScrollToItem(chat.messages.lastIndex)
    }
    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding()) {
        // 顶栏：返回 + 群名 + 成员数
        ScreenTopBar(
            title = chat.group.name,
            subtitle = "${chat.group.members} 人" + if (chat.group.frozen) " · 已冻结" else "",
            onBack = onBack,
        ) {}
        // 公告条
        if (chat.group.notice.isNotBlank()) AnnouncementBar(chat.group.notice)
        // 错误
        if (chat.error != null) ErrorBanner(chat.error, onRetry)

        // Loading takes priority over the message list. The empty hint appears only once loading
        // is false and no messages exist.
        when {
            chat.loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = c.inkMuted, fontSize = 13.sp)
            }
            chat.messages.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("还没有消息，说第一句吧", color = c.inkDim, fontSize = 13.sp)
            }
            else -> LazyColumn(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = FcSpace.screenH, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Messages are keyed by id, so ids must be unique within the chat or LazyColumn
                // throws.
                items(chat.messages, key = { it.id }) { m -> MessageRow(m, rpMeta, onOpenRedPacket) }
            }
        }

        // 输入区（禁言时锁住）
        Composer(
            muted = chat.muted,
            mutedText = "你已被禁言，暂时不能发言",
            sending = chat.sending,
            onSend = onSend,
            onRedPacket = { showRedPacketDialog = true },
            modifier = Modifier.navigationBarsPadding(),
        )
    }

    // 发红包对话框 / 领取弹窗
    if (showRedPacketDialog) {
        // The dialog always gets busy = false and error = null. Its flag is cleared before
        // forwarding, so it closes immediately whatever the send outcome.
        SendRedPacketDialog(
            busy = false,
            error = null,
            onDismiss = { showRedPacketDialog = false },
            onSend = { totalMicro, count, type ->
                showRedPacketDialog = false
                onSendRedPacket(totalMicro, count, type)
            },
        )
    }
    // Visible exactly while sheet is non-null. Closing it takes the caller setting sheet back to
    // null, for example in onCloseRedPacket.
    sheet?.let {
        RedPacketDialog(
            sheet = it,
            onClaim = onClaimRedPacket,
            onClose = onCloseRedPacket,
        )
    }
}

/** 单条消息行：system / text / address / image / video / red_packet。全 token。 */
@Composable
fun MessageRow(m: MessageUi, rpMeta: Map<String, RpMeta>, onOpenRedPacket: (String) -> Unit) {
    // System messages render as a centered line. Other messages sit left with avatar and name when
    // from others, or right when mine, with the body chosen by type.
    val c = DeliTokens.colors
    // 系统话术
    if (m.type == "system") {
        // The early return skips avatar, name and meta for system lines.
        SystemLine(m.text)
        return
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 他人头像
        if (!m.mine) {
            // Uses the sender's first character, or "?" when the name is blank.
            PersonAvatar(m.senderName.take(1).ifBlank { "?" }, c.brand, FcSize.avatarMsg)
            Spacer(Modifier.width(FcSpace.xs))
        }
        // Caps bubbles at 280dp, and aligns the inner column to the same side as the row.
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
            // 他人名字
            if (!m.mine) {
                Text(m.senderName, color = c.inkMuted, fontSize = 11.5.sp)
                Spacer(Modifier.height(4.dp))
            }
            // 内容体
            when (m.type) {
                "address" -> AddressCard(chain = m.chain.ifBlank { "USDT" }, address = m.address)
                "image" -> RemoteImage(url = m.mediaUrl)
                "video" -> RemoteVideo(url = m.mediaUrl, name = "视频")
                "red_packet" -> {
                    // Without an rpId or a matching rpMeta entry, the bubble shows as unclaimed
                    // with status "active". A tap does nothing when rpId is null. Unknown types
                    // fall through to a plain text bubble.
                    val mr = m.rpId?.let { rpMeta[it] }
                    RedPacketBubble(
                        title = m.text.ifBlank { "恭喜发财，大吉大利" },
                        count = m.rpCount,
                        claimed = mr?.opened ?: false,
                        status = mr?.status ?: "active",
                        onClick = { m.rpId?.let(onOpenRedPacket) },
                    )
                }
                else -> TextBubble(m.text, mine = m.mine)
            }
            // meta（时间 + 发送中）
            Spacer(Modifier.height(4.dp))
            // Example: time "12:30" on a pending message shows "12:30 · 发送中".
            MessageMeta(m.time + if (m.pending) " · 发送中" else "")
        }
        // Mirrors the avatar-side gap so your own bubbles do not touch the edge.
        if (m.mine) Spacer(Modifier.width(FcSpace.xs))
    }
}
