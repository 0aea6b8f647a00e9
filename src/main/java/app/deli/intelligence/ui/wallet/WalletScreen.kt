/*
 * Renders a wallet screen from one WalletUi snapshot: a header with a refresh pill, a balance
 * card, an optional error banner and the ledger list. The screen keeps no state of its own; it
 * only reads wallet fields and passes onRefresh to both the refresh pill and the error banner.
 * Amounts arrive as Long micro-units, and the balance, frozen, entry and balance-after figures all
 * go through money. Each ledger row takes its title from bizLabel and shows the memo, or an hh:mm
 * time from hhmm when the memo is blank.
 */
package app.deli.intelligence.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.deli.intelligence.data.LedgerEntryDto
import app.deli.intelligence.data.WalletUi
import app.deli.intelligence.ui.chat.ErrorBanner
import app.deli.intelligence.ui.chat.pressable
import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcRadius
import app.deli.intelligence.ui.theme.FcSpace

import java.time.Instant
import java.time.ZoneId

/** Wallet home: balance card + ledger list. Dumb. */
@Composable
fun WalletScreen(wallet: WalletUi, onRefresh: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize()) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = FcSpace.screenH),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            // The weight of 1 makes the title take all spare width, which pushes the refresh pill
            // to the right edge of the row.
            Text("钱包", color = DeliTokens.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The modifier order matters: clip comes first, then pressable, then padding. So the
            // tappable area is the rounded pill, including its padding, rather than just the icon
            // and the text.
            Box(
                Modifier.clip(RoundedCornerShape(FcRadius.pill))
                    .pressable(onClick = onRefresh)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Refresh, "刷新", Modifier.size(14.dp), tint = DeliTokens.colors.inkDim)
                    Spacer(Modifier.width(4.dp))
                    Text("刷新", color = DeliTokens.colors.inkDim, fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(FcSpace.sm))

        BalanceCard(wallet)

        // The banner sits above the list rather than replacing it, so stale entries stay visible
        // while an error is shown.
        if (wallet.error != null) ErrorBanner(wallet.error, onRefresh)

        Spacer(Modifier.height(FcSpace.md))
        Text(
            "账单",
            color = DeliTokens.colors.inkMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = FcSpace.screenH, vertical = 4.dp),
        )

        // The loading text appears only when there are no entries yet. A refresh that runs while
        // entries exist keeps showing the current list. An error that comes with no entries falls
        // through to the empty-state text.
        if (wallet.loading && wallet.entries.isEmpty()) {
            Text(
                "加载中…",
                color = DeliTokens.colors.inkDim,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = FcSpace.screenH, vertical = 12.dp),
            )
        } else if (wallet.entries.isEmpty()) {
            Text(
                "还没有流水。充值或成交后会在这里出现。",
                color = DeliTokens.colors.inkDim,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = FcSpace.screenH, vertical = 12.dp),
            )
        } else {
            // The weight of 1 gives the list the height left over in the column so it can scroll.
            // Keying by id keeps row identity across refreshes, and Compose rejects duplicate keys
            // in the same list.
            LazyColumn(Modifier.weight(1f)) {
                items(wallet.entries, key = { it.id }) { entry ->
                    LedgerRow(entry)
                }
            }
        }
    }
}

@Composable
private fun BalanceCard(ui: WalletUi) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = FcSpace.screenH)
            .clip(RoundedCornerShape(FcRadius.lg))
            .background(DeliTokens.colors.surface)
            .border(1.dp, DeliTokens.colors.border, RoundedCornerShape(FcRadius.lg))
            .padding(horizontal = 16.dp, vertical = 18.dp),
    ) {
        Text("可用余额", color = DeliTokens.colors.inkMuted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(money(ui.balanceMicro), color = DeliTokens.colors.ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            Text(ui.currency, color = DeliTokens.colors.inkMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("冻结 ${money(ui.frozenMicro)}", color = DeliTokens.colors.inkDim, fontSize = 12.sp)
            // The badge shows only for a status that is non-empty and not "active". It shows the
            // raw status string.
            if (ui.status.isNotEmpty() && ui.status != "active") {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(FcRadius.xs)).background(DeliTokens.colors.dangerStrong.copy(alpha = 0.16f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(ui.status, color = DeliTokens.colors.negative, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
internal fun LedgerRow(dto: LedgerEntryDto) {
    // Any direction other than "credit", including an empty or unknown one, is drawn as an
    // outgoing entry with a minus sign and the normal ink colour.
    val credit = dto.direction == "credit"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = FcSpace.screenH, vertical = 10.dp),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(bizLabel(dto.bizType), color = DeliTokens.colors.ink, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(
                dto.memo?.takeIf { it.isNotBlank() } ?: hhmm(dto.createdAt),
                color = DeliTokens.colors.inkDim, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                (if (credit) "+" else "-") + money(dto.amountMicro),
                color = if (credit) DeliTokens.colors.positive else DeliTokens.colors.ink,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            Text("余 ${money(dto.balanceAfterMicro)}", color = DeliTokens.colors.inkDim, fontSize = 11.sp)
        }
    }
}

/**
 * Known business codes map to fixed labels. An unknown code is shown as it is, and a blank code
 * gets a generic label.
 */
private fun bizLabel(biz: String): String = when (biz) {
    "deposit" -> "充值"
    "withdraw" -> "提现"
    "withdraw_freeze" -> "提现冻结"
    "trade" -> "成交"
    "red_packet" -> "红包"
    "refund" -> "退款"
    "fee" -> "手续费"
    "adjust" -> "调账"
    else -> biz.ifBlank { "变动" }
}

/** 6-decimal micro-units -> "1,234.56". */
fun money(micro: Long): String {
    // Trace: micro = -1_234_567_890 gives neg = true, a = 1_234_567_890, whole = 1234 and cents =
    // 567_890 / 10_000 = 56, which produces "-1,234.56".
    val neg = micro < 0
    val a = kotlin.math.abs(micro)
    val whole = a / 1_000_000L
    // The division drops the lower four digits without rounding, so 999_999 micro shows as "0.99"
    // and never rounds up to "1.00".
    val cents = (a % 1_000_000L) / 10_000L
    // Grouping works on the reversed digits so that chunks of three start from the right. For
    // 1234, "4321" splits into "432" and "1", joins as "432,1" and reverses to "1,234".
    val w = whole.toString().reversed().chunked(3).joinToString(",").reversed()
    return (if (neg) "-" else "") + "$w.${cents.toString().padStart(2, '0')}"
}

/** ISO instant -> local "HH:mm"; unparseable input falls back to its first 16 chars. */
private fun hhmm(iso: String?): String {
    // Null and blank input both produce an empty subtitle rather than a parse error.
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        // The time is shown in the device's default zone. Any parse failure is caught and falls
        // back to the first 16 characters of the input, with 'T' replaced by a space.
        val t = Instant.parse(iso).atZone(ZoneId.systemDefault())
        "%02d:%02d".format(t.hour, t.minute)
    }.getOrElse { iso.take(16).replace('T', ' ') }
}
