/*
 * Shared Compose pieces for the group list and chat screens, all drawn from the DeliTokens colors
 * and the Fc spacing, size, radius and type scales. Only SearchField and Composer hold state, the
 * text typed into them, kept in remembered state. Callers learn about user actions only through
 * the lambdas they pass in. pressable is the only tap wrapper, used by the icon button, the
 * red-packet button, the send button and the video, so each target is turned on or off through its
 * enabled flag. Images load through Coil's AsyncImage, and tapping a video hands its link to a
 * system viewer.
 */
package app.deli.intelligence.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.deli.intelligence.R
import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcMono
import app.deli.intelligence.ui.theme.FcRadius
import app.deli.intelligence.ui.theme.FcSize
import app.deli.intelligence.ui.theme.FcSpace
import app.deli.intelligence.ui.theme.FcType
import coil.compose.AsyncImage

/**
 * 聊天与列表共用的小组件：点按、顶栏、头像、角标、消息气泡、输入区。全 token。
 */

/** Tap target; a disabled one ignores taps. */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, onClick = onClick)

/**
 * The bar height reuses composerHeight, so the top bar matches the Composer row at the bottom. The
 * title column takes all the width left by the back icon and the actions, which pushes the actions
 * to the right edge.
 */
@Composable
fun ScreenTopBar(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit,
) {
    val c = DeliTokens.colors
    Row(
        Modifier.fillMaxWidth().height(FcSpace.composerHeight).padding(horizontal = FcSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onBack null no back icon is drawn, and the title starts at the left padding.
        if (onBack != null) IconAction(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
        Column(Modifier.weight(1f).padding(horizontal = FcSpace.xs)) {
            // Only the title ends in an ellipsis; the subtitle is cut to one line without one.
            Text(title, color = c.ink, fontSize = FcType.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = c.inkMuted, fontSize = FcType.caption, maxLines = 1)
        }
        actions()
    }
}

/**
 * A round tap target of iconBtn size around an icon of icon size; because clip comes before
 * pressable, the tap ripple stays inside the circle.
 */
@Composable
fun IconAction(icon: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(FcSize.iconBtn).clip(CircleShape).pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, Modifier.size(FcSize.icon), tint = DeliTokens.colors.inkMuted)
    }
}

@Composable
fun SearchField(placeholder: String) {
    val c = DeliTokens.colors
    // The query lives only in this remembered state and resets when the field leaves composition.
    var query by remember { mutableStateOf("") }
    BasicTextField(
        value = query,
        onValueChange = { query = it },
        singleLine = true,
        textStyle = TextStyle(color = c.ink, fontSize = 14.sp),
        cursorBrush = SolidColor(c.brand),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FcSpace.screenH, vertical = FcSpace.xxs)
            .clip(RoundedCornerShape(FcRadius.sm))
            .background(c.sunken)
            .padding(horizontal = FcSpace.sm, vertical = 10.dp),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn under the inner field only while the query is empty, so
                // it disappears with the first character.
                if (query.isEmpty()) Text(placeholder, color = c.inkDim, fontSize = 14.sp)
                inner()
            }
        },
    )
}

/** 群头像：有图显示图，否则首字；online 时右下角一个亮点。 */
@Composable
fun GroupAvatar(imageUrl: String?, fallback: String, size: Dp, online: Boolean) {
    val c = DeliTokens.colors
    // The outer box is the same size as the tile, so the online dot can align to the tile's
    // bottom-right corner and sit on top of it.
    Box(Modifier.size(size)) {
        Box(
            Modifier.size(size).clip(RoundedCornerShape(FcRadius.avatarTile)).background(c.raised)
                .border(1.dp, c.border, RoundedCornerShape(FcRadius.avatarTile)),
            contentAlignment = Alignment.Center,
        ) {
            if (imageUrl != null) {
                // The fallback text also serves as the image's content description.
                AsyncImage(imageUrl, fallback, Modifier.size(size), contentScale = ContentScale.Crop)
            } else {
                Text(fallback, color = c.brand, fontSize = FcType.title, fontWeight = FontWeight.SemiBold)
            }
        }
        if (online) {
            // The 2 dp border in the bg color cuts a ring around the 10 dp dot, so it stands apart
            // from the tile edge.
            Box(
                Modifier.align(Alignment.BottomEnd).size(10.dp).clip(CircleShape).background(c.positive)
                    .border(2.dp, c.bg, CircleShape)
            )
        }
    }
}

/** 未读角标；0 不显示。 */
@Composable
fun UnreadBadge(count: Int, muted: Boolean = false) {
    // Zero or negative counts draw nothing at all, not even an empty pill.
    if (count <= 0) return
    val c = DeliTokens.colors
    // The minimum width equals the height, so a one-digit count such as 8 gives a round badge
    // while 120 stretches into a pill. Muted groups get the dim color instead of the brand color.
    Box(
        Modifier.height(FcSize.badgeHeight).widthIn(min = FcSize.badgeHeight).clip(RoundedCornerShape(FcRadius.pill))
            .background(if (muted) c.inkDim else c.brand).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text uses the background color, so the number reads as cut out of the filled badge.
        Text("$count", color = c.bg, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun PersonAvatar(initial: String, color: Color, size: Dp) {
    // The background is the given color at 18% alpha and the initial is the full color, so one
    // color argument sets both.
    Box(
        Modifier.size(size).clip(CircleShape).background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(initial, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 群公告条。 */
@Composable
fun AnnouncementBar(text: String) {
    val c = DeliTokens.colors
    // The prefix is added here, so callers pass only the notice text; a long notice stops at two
    // lines with an ellipsis.
    Text(
        "公告：$text",
        color = c.chipInk,
        fontSize = FcType.caption,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().background(c.chipBg).padding(horizontal = FcSpace.screenH, vertical = FcSpace.xs),
    )
}

/** 居中的系统话术。 */
@Composable
fun SystemLine(text: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The text wraps its own width, so the sunken pill hugs short lines while the outer
        // full-width box centers it.
        Text(
            text,
            color = DeliTokens.colors.inkDim,
            fontSize = FcType.micro,
            modifier = Modifier.clip(RoundedCornerShape(FcRadius.pill)).background(DeliTokens.colors.sunken)
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/** 收款地址卡：链名 + 等宽地址。 */
@Composable
fun AddressCard(chain: String, address: String) {
    val c = DeliTokens.colors
    // The card width is capped at mediaMaxW, the same cap that images and videos use.
    Column(
        Modifier.widthIn(max = FcSpace.mediaMaxW).clip(RoundedCornerShape(FcRadius.md)).background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(FcRadius.md)).padding(FcSpace.sm),
    ) {
        Text("$chain 地址", color = c.inkMuted, fontSize = FcType.caption)
        Spacer(Modifier.height(FcSpace.xxs))
        // FcMono keeps its own font and takes only the addr size, so a long address keeps evenly
        // spaced characters.
        Text(address, color = c.ink, style = FcMono.copy(fontSize = FcType.addr))
    }
}

@Composable
fun RemoteImage(url: String?) {
    // No fixed size is set, so the picture is fitted inside the mediaMaxW by mediaMaxH box; the
    // sunken background shows until the image loads.
    AsyncImage(
        model = url,
        contentDescription = "图片",
        modifier = Modifier.widthIn(max = FcSpace.mediaMaxW).heightIn(max = FcSpace.mediaMaxH)
            .clip(RoundedCornerShape(FcRadius.media)).background(DeliTokens.colors.sunken),
    )
}

/** 视频：封面 + 名字；点开交给系统播放器。 */
@Composable
fun RemoteVideo(url: String?, name: String) {
    // The context is read during composition so that the click lambda can start the activity
    // later.
    val context = LocalContext.current
    Box(
        Modifier.width(FcSpace.mediaMaxW).clip(RoundedCornerShape(FcRadius.media))
            .pressable(enabled = url != null) {
                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
            },
        contentAlignment = Alignment.BottomStart,
    ) {
        // The cover is a fixed drawable, not a frame from the video; FillWidth scales it to the
        // mediaMaxW width of the box.
        Image(painterResource(R.drawable.video_cover), name, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
        Text(name, color = Color.White, fontSize = FcType.caption, modifier = Modifier.padding(FcSpace.xs))
    }
}

@Composable
fun TextBubble(text: String, mine: Boolean) {
    val c = DeliTokens.colors
    // 尾角：自己的在右上，他人的在左上。
    val shape = if (mine) {
        // RoundedCornerShape takes its corners in the order topStart, topEnd, bottomEnd,
        // bottomStart, so the second slot is the top-right corner here; start and end swap sides
        // in right-to-left layouts.
        RoundedCornerShape(FcRadius.md, FcRadius.bubbleTail, FcRadius.md, FcRadius.md)
    } else {
        RoundedCornerShape(FcRadius.bubbleTail, FcRadius.md, FcRadius.md, FcRadius.md)
    }
    // Your own messages get the bubbleOut color and other people's get the surface color; the text
    // color is the same for both.
    Text(
        text,
        color = c.ink,
        fontSize = FcType.body,
        modifier = Modifier.clip(shape).background(if (mine) c.bubbleOut else c.surface)
            .padding(horizontal = FcSpace.sm, vertical = FcSpace.xs),
    )
}

@Composable
fun MessageMeta(text: String) {
    Text(text, color = DeliTokens.colors.inkDim, fontSize = FcType.micro)
}

/** 输入区：红包按钮 + 输入框 + 发送；禁言时只显示 mutedText。 */
@Composable
fun Composer(
    muted: Boolean,
    mutedText: String,
    sending: Boolean,
    onSend: (String) -> Unit,
    onRedPacket: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DeliTokens.colors
    // The text is remembered before the muted branch, so anything typed before muting is still
    // there when the field comes back.
    var text by remember { mutableStateOf("") }
    Row(
        modifier.fillMaxWidth().height(FcSpace.composerHeight).background(c.surface).padding(horizontal = FcSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(FcSpace.xs),
    ) {
        if (muted) {
            Text(mutedText, color = c.inkDim, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = FcSpace.xs))
            // Returning early from the Row lambda skips the red-packet button, the field and the
            // send button, so nothing can be tapped while muted.
            return@Row
        }
        Box(
            Modifier.size(FcSpace.composerInput).clip(CircleShape).pressable(onClick = onRedPacket),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Redeem, "发红包", Modifier.size(FcSize.icon), tint = c.rpGold)
        }
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            textStyle = TextStyle(color = c.ink, fontSize = FcType.body),
            cursorBrush = SolidColor(c.brand),
            singleLine = true,
            modifier = Modifier.weight(1f).height(FcSpace.composerInput).clip(RoundedCornerShape(FcRadius.pill))
                .background(c.sunken).padding(horizontal = FcSpace.sm, vertical = 10.dp),
            decorationBox = { inner ->
                Box {
                    if (text.isEmpty()) Text("说点什么…", color = c.inkDim, fontSize = FcType.body)
                    inner()
                }
            },
        )
        // While sending, the button turns grey and ignores taps, so a second send cannot start
        // until the caller sets sending back to false.
        Box(
            Modifier.height(FcSpace.composerInput).clip(RoundedCornerShape(FcRadius.pill))
                .background(if (sending) c.sunken else c.brand)
                .pressable(enabled = !sending) { onSend(text); text = "" }
                .padding(horizontal = FcSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            Text("发送", color = if (sending) c.inkDim else c.bg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
