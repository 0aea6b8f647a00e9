/*
 * Renders the profile tab as one column: a title, an account card built from the email, a card of
 * setting rows, a logout button and a version caption. ProfileScreen keeps no state of its own; it
 * reads the email and WalletUi it is given and reports taps through onOpenWallet and onLogout.
 * SectionCard, Divider and SettingRow are private pieces that take their colors from
 * DeliTokens.colors, and SettingRow decides for each row whether a tap handler is attached at all.
 */
package app.deli.intelligence.ui.profile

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.deli.intelligence.data.WalletUi
import app.deli.intelligence.ui.chat.pressable
import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcRadius
import app.deli.intelligence.ui.theme.FcSpace
import app.deli.intelligence.ui.wallet.money

/**
 * The caller's modifier is applied only to the outer Column, so it sizes and places the whole
 * screen, while every inner element builds its own Modifier.
 */
@Composable
fun ProfileScreen(
    email: String,
    wallet: WalletUi,
    onOpenWallet: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DeliTokens.colors
    Column(modifier.fillMaxSize()) {
        Text(
            "我的",
            color = c.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = FcSpace.screenH, vertical = 8.dp),
        )

        // Account card.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = FcSpace.screenH, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.sunken)
                    .border(1.dp, c.border, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                val initial = email.take(1).uppercase()
                Text(initial.ifBlank { "发" }, color = c.brand, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(FcSpace.sm))
            // weight(1f) gives this column the width left after the 52dp avatar and the spacer, so
            // a long email is cut with an ellipsis on one line instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    email.ifBlank { "未登录" },
                    color = c.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // This caption is fixed text and appears even when the email is blank.
                Text("邮箱账号 · 已验证", color = c.inkDim, fontSize = 12.sp)
            }
        }

        // Settings list.
        SectionCard {
            // While wallet.loading is true the value shows an ellipsis; otherwise balanceMicro is
            // formatted by money and followed by the currency string.
            SettingRow(
                vector = Icons.Outlined.AccountBalanceWallet,
                title = "钱包余额",
                value = if (wallet.loading) "…" else "${money(wallet.balanceMicro)} ${wallet.currency}",
                onClick = onOpenWallet,
            )
            Divider()
            // With active = false, SettingRow dims this row and attaches no click handler, so the
            // empty onClick never runs.
            SettingRow(
                vector = Icons.AutoMirrored.Outlined.ShowChart,
                title = "行情",
                value = "开发中",
                active = false,
                onClick = {},
            )
        }

        // In the logout Box below, clip comes before background and pressable so the fill and
        // press feedback keep the rounded corners, and pressable comes before the inner padding so
        // the padded area also takes taps.
        Spacer(Modifier.height(FcSpace.lg))
        // Logout (danger).
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = FcSpace.screenH)
                .clip(RoundedCornerShape(FcRadius.md))
                .background(c.surface)
                .border(1.dp, c.dangerStrong.copy(alpha = 0.4f), RoundedCornerShape(FcRadius.md))
                .pressable(onClick = onLogout)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("退出登录", color = c.negative, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(FcSpace.md))
        Text(
            "德利智能 v1.0.0",
            color = c.inkDim,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = FcSpace.screenH),
        )
    }
}

/**
 * clip precedes background and border, so the rows inside are cut to the FcRadius.lg corners and
 * stacked at full card width.
 */
@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    val c = DeliTokens.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = FcSpace.screenH)
            .clip(RoundedCornerShape(FcRadius.lg))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(FcRadius.lg)),
    ) { content() }
}

@Composable
private fun Divider() {
    val c = DeliTokens.colors
    // The 52dp start inset roughly lines up with the row titles: 16dp row padding plus a 20dp icon
    // plus a 14dp spacer is 50dp.
    Box(Modifier
        .fillMaxWidth()
        .padding(start = 52.dp)
        .height(1.dp)
        .background(c.border.copy(alpha = 0.6f)))
}

@Composable
private fun SettingRow(
    vector: ImageVector,
    title: String,
    value: String,
    active: Boolean = true,
    onClick: () -> Unit,
) {
    val c = DeliTokens.colors
    // One flag drives the icon tint, the text colors, the click handler and the chevron, so an
    // inactive row is dimmed and inert in every part.
    val tone = if (active) c.brand else c.inkDim
    // The pressable modifier is added only for active rows, and it sits before the padding so the
    // whole padded row responds.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (active) Modifier.pressable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(vector, title, tint = tone, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(14.dp))
        Text(title, color = if (active) c.ink else c.inkDim, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = if (active) c.inkMuted else c.inkDim, fontSize = 13.sp)
        // The trailing chevron appears only on rows that can be tapped.
        if (active) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.inkDim, modifier = Modifier.size(18.dp))
        }
    }
}
