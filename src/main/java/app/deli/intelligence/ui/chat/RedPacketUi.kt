/*
 * Renders the chat red-packet UI: a bubble card, a dialog that opens a packet from a
 * caller-supplied RedPacketSheet, and a dialog for sending a new packet. Every action goes out
 * through callbacks passed in by the caller. The send dialog is the only part that keeps its own
 * state: remembered input text, which it parses into micro-USDT and checks before calling onSend.
 * All three public composables read colours from DeliTokens.colors and build their controls from
 * the private RpChip, RpField and RpButton helpers. The final helper masks claimer ids for the
 * claim list.
 */
package app.deli.intelligence.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.deli.intelligence.data.RedPacketSheet
import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcDark
import app.deli.intelligence.ui.theme.FcRadius
import app.deli.intelligence.ui.wallet.money

/**
 * 红包聊天内 UI —— 红包气泡卡 / 点开拆红包弹层 / 发红包弹层。
 * 业务数据（[RedPacketSheet]）和所有回调都由调用方注入。
 */

@Composable
fun RedPacketBubble(
    title: String,
    count: Int,
    claimed: Boolean,
    status: String,
    onClick: () -> Unit,
) {
    val c = DeliTokens.colors
    // The card is a fixed 262dp column made of a header row with an icon, the title and the count,
    // then a 1dp divider, then a footer with the status pill. The pressable modifier sits on the
    // outer column, so onClick is wired to the whole card rather than to the pill alone.
    Column(
        modifier = Modifier
            .width(262.dp)
            .clip(RoundedCornerShape(FcRadius.md))
            .background(c.rpSurface)
            .border(1.dp, c.rpBorder, RoundedCornerShape(FcRadius.md))
            .pressable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.rpGold.copy(alpha = 0.16f))
                    .border(1.dp, c.rpGold.copy(alpha = 0.35f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Redeem, null, tint = c.rpGold,
                    modifier = Modifier.size(19.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // maxLines = 1 keeps a long title on a single line, so it cannot make the header
                // row taller.
                Text(title, color = c.rpGold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    "$count 个红包", color = c.rpGold.copy(alpha = 0.75f), fontSize = 11.5.sp,
                )
            }
        }
        // 一条 1dp 自绘分隔线。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(c.rpBorder),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("德利红包", color = c.rpGold.copy(alpha = 0.7f), fontSize = 10.5.sp)
            // The order sets which label wins. claimed beats any status, so a claimed packet whose
            // status is "finished" still reads 已领取. "expired" and "refunded" share one label. Any
            // other string, including an unrecognised one, falls through to 去领取.
            val statusLabel = when {
                claimed -> "已领取"
                status == "finished" -> "已抢完"
                status == "expired" || status == "refunded" -> "已过期"
                else -> "去领取"
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(FcRadius.pill))
                    .background(c.rpGold.copy(alpha = if (claimed) 0.08f else 0.16f))
                    .border(1.dp, c.rpGold.copy(alpha = 0.35f), RoundedCornerShape(FcRadius.pill))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(
                    statusLabel,
                    color = c.rpGold.copy(alpha = if (claimed) 0.6f else 1.0f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows an opened packet from sheet. While sheet.detail is null it shows only a message and a
 * close button. Otherwise it shows a summary, an optional error, exactly one outcome panel and the
 * claim list. Every close or dismiss path calls onClose; only the 开 button calls onClaim.
 */
@Composable
fun RedPacketDialog(
    sheet: RedPacketSheet,
    onClaim: () -> Unit,
    onClose: () -> Unit,
) {
    val c = DeliTokens.colors
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(FcRadius.xl))
                .background(c.rpSurface)
                .border(1.dp, c.rpBorder, RoundedCornerShape(FcRadius.xl))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val detail = sheet.detail
            if (detail == null) {
                // 加载中 / 打不开红包
                Text(
                    if (sheet.loading) "加载中…" else sheet.error ?: "红包打不开",
                    color = c.rpGold.copy(alpha = 0.8f), fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))
                RpButton("关闭", true, onClose)
            } else {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(c.rpGold.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Redeem, null, tint = c.rpGold,
                        modifier = Modifier.size(28.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text("恭喜发财，大吉大利", color = c.rpGold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "${money(detail.totalMicro)} USDT · ${detail.count} 个 · ${if (detail.type == "equal") "普通红包" else "拼手气红包"}",
                    color = c.rpGold.copy(alpha = 0.82f), fontSize = 11.5.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "已领 ${detail.claimedCount}/${detail.count} · 剩余 ${money(detail.remainingMicro)}",
                    color = c.rpGold.copy(alpha = 0.8f), fontSize = 11.sp,
                )
                // With detail present, an error is shown above the outcome panel and does not
                // replace it, so the user still sees the current claim state.
                if (sheet.error != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        sheet.error, color = c.negative, fontSize = 11.5.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // justClaimedMicro takes priority, so an amount set on the sheet shows even while
                // detail.myAmountMicro is still null.
                val amount = sheet.justClaimedMicro ?: detail.myAmountMicro
                Spacer(Modifier.height(14.dp))
                // The branch order decides which panel wins. A sender with no amount sees 你发的红包,
                // but a sender who also holds an amount sees the 你抢到 panel. Sold-out is checked
                // before status, so remainingCount 0 with status "expired" shows 派完, not 已过期. Only
                // an active packet with shares left and no amount for this user reaches the open
                // button.
                when {
                    amount == null && sheet.mine -> {
                        Text("你发的红包", color = c.rpGold.copy(alpha = 0.75f), fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        RpButton("关闭", true, onClose)
                    }
                    amount != null -> {
                        Text(
                            "你抢到 ${money(amount)} USDT", color = c.rpGold,
                            fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(12.dp))
                        RpButton("收下", true, onClose)
                    }
                    detail.remainingCount <= 0 -> {
                        Text("手慢了，红包派完了", color = c.rpGold.copy(alpha = 0.75f), fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        RpButton("关闭", true, onClose)
                    }
                    detail.status != "active" -> {
                        Text("红包已过期", color = c.rpGold.copy(alpha = 0.75f), fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        RpButton("关闭", true, onClose)
                    }
                    else -> {
                        // While sheet.claiming is true the label changes and the button is
                        // disabled. It stays disabled until the caller clears the flag on the
                        // sheet.
                        RpButton(
                            if (sheet.claiming) "开红包…" else "开",
                            enabled = !sheet.claiming,
                            onClick = onClaim,
                        )
                    }
                }
                if (detail.claims.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(c.rpBorder),
                    )
                    Spacer(Modifier.height(10.dp))
                    // A LazyColumn inside a Column of unbounded height needs a finite maximum
                    // height. heightIn caps the list at 150dp, and longer lists scroll inside the
                    // dialog.
                    LazyColumn(
                        // 放在不定高的 Column 里，需要给出最大高度。
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 150.dp),
                    ) {
                        items(detail.claims) { claim ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp)
                                    .animateItem(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    claim.nickname ?: claim.userId.takeLast(4),
                                    color = c.rpGold.copy(alpha = 0.85f), fontSize = 12.sp,
                                    modifier = Modifier.weight(1f),
                                )
                                // The masked id keeps the first three and last four characters.
                                // Ids of seven characters or fewer are shown in full.
                                Text(
                                    maskTel(claim.userId),
                                    color = c.rpGold.copy(alpha = 0.5f), fontSize = 11.sp,
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    "${money(claim.amountMicro)} USDT",
                                    color = c.rpGold, fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects a new packet's total, count and type, then calls onSend(totalMicro, count, type). The
 * values are derived from remembered text state on every recomposition. busy disables both
 * buttons; a dismiss request from outside the dialog still calls onDismiss.
 */
@Composable
fun SendRedPacketDialog(
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSend: (totalMicro: Long, count: Int, type: String) -> Unit,
) {
    val c = DeliTokens.colors
    var amount by remember { mutableStateOf("") }
    // The form opens with a count of "5" and the lucky-draw type selected.
    var countText by remember { mutableStateOf("5") }
    var random by remember { mutableStateOf(true) }
    // The typed amount, read as an exact decimal, becomes micro-USDT (1 USDT = 1_000_000): "1.5"
    // gives 1_500_000. toLong() truncates, so digits past the sixth decimal are dropped. Input
    // that doesn't parse (".", "1.2.3") counts as 0, which always fails the check below.
    val totalMicro = amount.toBigDecimalOrNull()?.movePointRight(6)?.toLong() ?: 0L
    // A blank count parses to 0, which fails the 1..100 range check.
    val count = countText.toIntOrNull() ?: 0
    // Each share must be at least 10_000 micro (0.01 USDT). With count 5 the total must reach
    // 50_000, so "0.04" (40_000) is invalid and "0.05" passes. Count can be at most 999 after the
    // three-digit cap, so count * 10_000L cannot overflow.
    val valid = totalMicro >= count * 10_000L && count in 1..100 && amount.isNotBlank()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(FcRadius.xl))
                .background(c.surface)
                .border(1.dp, c.border, RoundedCornerShape(FcRadius.xl))
                .padding(20.dp),
        ) {
            Text("发红包", color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "从钱包余额扣款，24 小时没抢完自动退回",
                color = c.inkDim, fontSize = 11.5.sp,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RpChip("拼手气", random) { random = true }
                // random is the only type state. The two chips read it as opposites, so exactly
                // one is always selected.
                RpChip("普通", !random) { random = false }
            }
            Spacer(Modifier.height(12.dp))
            RpField(
                value = amount,
                onValueChange = { amount = it.filter { ch -> ch.isDigit() || ch == '.' }.take(12) },
                placeholder = "总金额（USDT）",
            )
            Spacer(Modifier.height(10.dp))
            RpField(
                value = countText,
                onValueChange = { countText = it.filter(Char::isDigit).take(3) },
                placeholder = "红包个数",
            )
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = c.negative, fontSize = 11.5.sp)
            }
            // The hint appears only once an amount has been typed, so the empty form shows no
            // warning. Clearing the count while an amount is present does show it.
            if (amount.isNotBlank() && !valid) {
                Spacer(Modifier.height(10.dp))
                Text("每份至少 0.01 USDT，个数 1~100", color = c.inkDim, fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                RpButton("取消", !busy, onDismiss, modifier = Modifier.weight(1f))
                RpButton(
                    if (busy) "发出中…" else "塞钱进红包",
                    enabled = valid && !busy,
                    onClick = { onSend(totalMicro, count, if (random) "random" else "equal") },
                    modifier = Modifier.weight(1f),
                    primary = true,
                )
            }
        }
    }
}

/**
 * A pill toggle whose look depends only on selected: gold tint and border when selected, sunken
 * and muted otherwise. Every press calls onClick, and the caller holds the selection state.
 */
@Composable
private fun RpChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = DeliTokens.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(FcRadius.pill))
            .background(if (selected) c.rpGold.copy(alpha = 0.18f) else c.sunken)
            .border(
                1.dp,
                if (selected) c.rpGold.copy(alpha = 0.5f) else c.border,
                RoundedCornerShape(FcRadius.pill),
            )
            .pressable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (selected) c.rpGold else c.inkMuted, fontSize = 12.sp)
    }
}

/**
 * A single-line text field in a fixed 46dp box. It always asks for a decimal keyboard, so the
 * count field gets one too. Filtering of what is typed is left to the caller's onValueChange.
 */
@Composable
private fun RpField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val c = DeliTokens.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(FcRadius.sm))
            .background(c.sunken)
            .border(1.dp, c.border, RoundedCornerShape(FcRadius.sm))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = c.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(c.brand),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder and the inner field share one Box, so the cursor is drawn
                    // over the placeholder. The placeholder disappears as soon as value is
                    // non-empty.
                    if (value.isEmpty()) {
                        Text(placeholder, color = c.inkDim, fontSize = 14.sp)
                    }
                    inner()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A pill-shaped button that fills the width its modifier allows; in a Row, the caller's weight(1f)
 * splits the row evenly. It passes enabled to pressable together with onClick.
 */
@Composable
private fun RpButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    val c = DeliTokens.colors
    // Disabled is checked first, so a disabled primary button gets the same sunken fill and dim
    // text as a disabled secondary one. Its border stays transparent, because the border depends
    // only on primary.
    val bg = when {
        !enabled -> c.sunken
        primary -> c.rpGold
        else -> c.surface
    }
    val fg = when {
        !enabled -> c.inkDim
        // Primary buttons use the dark palette's rpSurface as ink on the rpGold fill, in both themes.
        primary -> FcDark.rpSurface
        else -> c.ink
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(FcRadius.pill))
            .background(bg)
            .border(
                1.dp,
                if (primary) Color.Transparent else c.border,
                RoundedCornerShape(FcRadius.pill),
            )
            .pressable(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Masks the middle of a claimer's id for the claim list: "u-12345678" -> "u-1****5678". */
internal fun maskTel(id: String): String =
    if (id.length <= 7) id else id.take(3) + "****" + id.takeLast(4)
