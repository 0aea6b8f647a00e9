/*
 * Hosts the whole UI in one activity. The activity installs the theme and DeliApp, which collects
 * the view model's session, list, chat, wallet and red-packet flows and picks a screen from them.
 * The session chooses between splash, login and the logged-in area. Inside the logged-in area, a
 * non-null chat state shows the chat screen and a null one shows the conversation list. Screen
 * callbacks only forward user actions to AppViewModel, and its state changes drive recomposition,
 * so navigation means changing view-model state; there is no back stack.
 */
package app.deli.intelligence

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.deli.intelligence.data.AppViewModel
import app.deli.intelligence.data.Session
import app.deli.intelligence.ui.auth.LoginScreen
import app.deli.intelligence.ui.chat.ChatScreen
import app.deli.intelligence.ui.chat.ConversationListScreen
import app.deli.intelligence.ui.theme.DeliTheme
import app.deli.intelligence.ui.theme.DeliTokens

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent so content draws behind the system bars from
        // the first frame.
        enableEdgeToEdge()
        // The AppViewModel that DeliApp gets from viewModel() is scoped to this activity, so it
        // survives configuration changes while the composition is rebuilt.
        setContent { DeliTheme(true) { DeliApp() } }
    }
}

/**
 * Top-level navigation: splash, login, conversation list and chat, kept in a
 * single composable driven by the session and chat state.
 */
@Composable
fun DeliApp(model: AppViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. These
    // values stop updating in the background and resume with the latest emission when the app
    // returns.
    val session by model.sessionState.collectAsStateWithLifecycle()
    val listState by model.listState.collectAsStateWithLifecycle()
    val chatState by model.chatState.collectAsStateWithLifecycle()
    val walletState by model.walletState.collectAsStateWithLifecycle()
    val rpMetaState by model.rpMetaState.collectAsStateWithLifecycle()
    val redPacketState by model.redPacketState.collectAsStateWithLifecycle()
    // Bottom-tab selection for the conversation list screen.
    var tab by remember { mutableStateOf(0) }
    LaunchedEffect(session) {
        // Go back to the first tab whenever the session changes.
        tab = 0
    }

    // Busy/error slots shared by login and register. The error is cleared at the
    // start of each new submit.
    var loginBusy by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var loginNotice by remember { mutableStateOf<String?>(null) }

    Box(
        Modifier.fillMaxSize().background(DeliTokens.colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Binding session to s lets the LoggedIn branch read s.email through a smart cast.
        when (val s = session) {
            Session.Checking -> {
                // Splash shown while the session is being checked.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("示例应用", color = DeliTokens.colors.brand)
                }
            }
            Session.LoggedOut -> {
                // LoginScreen's register callback yields email, invite code and password in that
                // order, while model.register takes email, password and invite code, so the lambda
                // below reorders them.
                LoginScreen(
                    loading = loginBusy,
                    error = loginError,
                    notice = loginNotice,
                    onLogin = { email, password ->
                        loginBusy = true; loginError = null
                        model.login(email, password) { msg -> loginBusy = false; loginError = msg }
                        // Busy is cleared right away; the error callback sets the error, and a
                        // successful login flips sessionState so the when() above leaves this screen.
                        loginBusy = false
                    },
                    onRegister = { email, inviteCode, password ->
                        loginBusy = true; loginError = null
                        model.register(email, password, inviteCode, { msg ->
                            loginBusy = false; loginError = msg
                        })
                        loginBusy = false
                    },
                )
            }
            is Session.LoggedIn -> {
                // chatState is copied into a local because a delegated property can't be
                // smart-cast after the null check.
                val chat = chatState
                if (chat == null) {
                    val ls = listState
                    // Tapping a group calls openGroup. Once the view model sets chatState, the
                    // next recomposition replaces this list with ChatScreen, and closeChat brings
                    // it back.
                    ConversationListScreen(
                        groups = ls.groups,
                        syncing = ls.loading,
                        error = ls.error,
                        email = s.email,
                        tab = tab,
                        wallet = walletState,
                        onSelectTab = { tab = it },
                        onOpen = { groupId -> model.openGroup(groupId) },
                        onRefresh = { model.loadGroups() },
                        onLogout = { model.logout() },
                        onRefreshWallet = { model.loadWallet() },
                    )
                } else {
                    // onRetry reuses openGroup with the current group's id, so a retry reloads the
                    // chat the same way opening it from the list does.
                    ChatScreen(
                        chat = chat,
                        rpMeta = rpMetaState,
                        sheet = redPacketState,
                        onBack = { model.closeChat() },
                        onSend = { text -> model.sendText(text) },
                        onRetry = { model.openGroup(chat.group.id) },
                        onOpenRedPacket = { model.openRedPacket(it) },
                        onClaimRedPacket = { model.claimRedPacket() },
                        onCloseRedPacket = { model.closeRedPacket() },
                        onSendRedPacket = { total, count, type ->
                            model.sendRedPacket(total, count, type) { }
                        },
                    )
                }
            }
        }
    }
}
