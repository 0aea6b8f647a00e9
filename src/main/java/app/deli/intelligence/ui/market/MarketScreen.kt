/*
 * Shows a fixed, centered notice card instead of a market view: a pill badge, a heading and a
 * two-line explanation. It takes no data and keeps no state, so its content never changes.
 */
package app.deli.intelligence.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcRadius
import app.deli.intelligence.ui.theme.FcSpace

/** 行情页 - 占位。未开放；数据接口打通前不渲染任何模拟价格。 */
@Composable
fun MarketScreen(modifier: Modifier = Modifier) {
    // Every color in the card comes from this one token set.
    val c = DeliTokens.colors
    // Only this outer column uses the caller's modifier; it fills that space and centers the card
    // both ways.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Order matters: the first padding insets the card from the screen edges, so clip,
        // background and border apply inside that inset, and the last padding spaces the content
        // within the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FcSpace.screenH)
                .clip(RoundedCornerShape(FcRadius.lg))
                .background(c.surface)
                .border(1.dp, c.border, RoundedCornerShape(FcRadius.lg))
                .padding(horizontal = 20.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clipping before the background gives the fill rounded pill ends, and padding after
            // it keeps the label inside the colored area.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(FcRadius.pill))
                    .background(c.chipBg)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text("未开放", color = c.chipInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
            Text("行情模块开发中", color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // The "\n" forces the line break and each line is centered; an 18 sp line height on 12
            // sp text adds spacing between the lines.
            Text(
                "行情数据源还没有接入，这里不会显示任何模拟价格。\n数据接口打通后再开放。",
                color = c.inkDim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
            )
        }
    }
}
