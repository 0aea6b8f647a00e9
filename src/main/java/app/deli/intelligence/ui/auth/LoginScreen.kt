/*
 * Renders one Compose sign-in screen that switches between login and register modes, keeping the
 * typed email, password and invite code in local remembered state. The caller owns loading, error
 * and notice and receives the submit action through onLogin or onRegister, so this screen only
 * checks input locally and sends no request itself. Each input is drawn by the private field
 * composable, which picks its keyboard type and masking from boolean flags.
 */
package app.deli.intelligence.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.deli.intelligence.ui.chat.pressable
import app.deli.intelligence.ui.theme.DeliTokens
import app.deli.intelligence.ui.theme.FcRadius

/**
 * 登录 / 注册。注册时未填邀请码则按钮不可点。
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    error: String?,
    notice: String?,
    onLogin: (String, String) -> Unit,
    onRegister: (email: String, inviteCode: String, password: String) -> Unit,
) {
    val c = DeliTokens.colors
    // The mode flag drives the title, subtitle, invite field, button label and which callback
    // fires; switching modes keeps the typed email, password and invite code because each is a
    // separate remembered state.
    var isRegister by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }

    // Insets are applied before verticalScroll, so the keyboard shrinks the scroll viewport and
    // the lower fields and button can still be scrolled into view.
    Column(
        Modifier.fillMaxSize().background(c.bg)
            .statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(72.dp))
        // logo
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(16.dp))
                .background(c.sunken).border(1.dp, c.border, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("德", color = c.brand, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(20.dp))
        Text(if (isRegister) "创建账号" else "登录德利智能",
             color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            if (isRegister) "凭邀请码注册，注册后自动登录" else "邮箱 + 密码",
            color = c.inkMuted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(28.dp))

        FcField(value = email, onChange = { email = it }, placeholder = "邮箱", isEmail = true)
        Spacer(Modifier.height(12.dp))
        FcField(value = password, onChange = { password = it },
            placeholder = "密码（至少 8 位）", isPassword = true)
        if (isRegister) {
            Spacer(Modifier.height(12.dp))
            // The code is trimmed on every change, so leading and trailing spaces never get
            // stored; pasting " AB12 " keeps "AB12", while inner spaces remain.
            FcField(value = inviteCode, onChange = { inviteCode = it.trim() }, placeholder = "邀请码")
        }

        // Error and notice are independent, so both can show at once, error first.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = c.negative, fontSize = 12.5.sp, lineHeight = 18.sp)
        }
        notice?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = c.positive, fontSize = 12.5.sp, lineHeight = 18.sp)
        }

        Spacer(Modifier.height(24.dp))
        // Only a minimal check: "a@b" with an 8-character password passes in login mode, a
        // 7-character password fails, register mode also needs a non-blank invite code, and
        // loading turns it false in any mode.
        val canSubmit = email.contains("@") && password.length >= 8 &&
            (!isRegister || inviteCode.isNotBlank()) && !loading
        Box(
            Modifier.fillMaxWidth().height(48.dp)
                .clip(RoundedCornerShape(FcRadius.pill))
                .background(if (canSubmit) c.brand else c.sunken)
                .pressable(enabled = canSubmit) {
                    // Arguments follow onRegister's order of email, inviteCode, password, not the
                    // order of the fields on screen.
                    if (isRegister) onRegister(email, inviteCode, password)
                    else onLogin(email, password)
                },
            contentAlignment = Alignment.Center,
        ) {
            // The loading label takes priority over both mode labels.
            Text(
                if (loading) "请稍候…" else if (isRegister) "注册并登录" else "登录",
                color = if (canSubmit) c.bg else c.inkDim,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Tapping flips the mode only; any shown error or notice stays until the caller
            // changes it.
            Text(
                if (isRegister) "已有账号，去登录" else "没有账号，去注册",
                color = c.brand, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(FcRadius.xs))
                    .pressable { isRegister = !isRegister }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        Spacer(Modifier.height(40.dp))
    }
}

/** 单行输入框：sunken 底、细边框。 */
@Composable
private fun FcField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    isNumber: Boolean = false,
    isEmail: Boolean = false,
) {
    // Single-line field whose height, radius and colors match the submit button so the form lines
    // up.
    val c = DeliTokens.colors
    Box(
        Modifier.fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(FcRadius.sm))
            .background(c.sunken)
            .border(1.dp, c.border, RoundedCornerShape(FcRadius.sm))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = c.ink, fontSize = 15.sp),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = when {
                    // isNumber is checked before isEmail, so if both are set the number-password
                    // keyboard wins; no call in this screen sets isNumber.
                    isNumber -> KeyboardType.NumberPassword
                    isEmail -> KeyboardType.Email
                    else -> KeyboardType.Text
                }
            ),
            cursorBrush = SolidColor(c.brand),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the value is empty and sits in the same
                    // start-aligned Box as the inner text field, so it takes the spot where typed
                    // text will appear.
                    if (value.isEmpty()) Text(placeholder, color = c.inkDim, fontSize = 15.sp)
                    inner()
                }
            },
        )
    }
}
