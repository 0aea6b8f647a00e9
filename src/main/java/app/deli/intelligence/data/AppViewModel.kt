/*
 * Holds every screen's state for the chat app as StateFlows and updates it from network calls and
 * a WebSocket. Each public action first changes the state at once (loading, pending, claiming or
 * sending), then launches a coroutine in viewModelScope. That coroutine runs the request on
 * Dispatchers.IO and writes the Result back, and failures pass through readable. Reaching a
 * logged-in session through init, login or register starts loadGroups, loadWallet and
 * connectSocket. Socket events either append to the open chat or raise unread counts in the group
 * list. Async replies compare group ids first, so a reply for a chat the user has left does not
 * overwrite the one now open.
 */
package app.deli.intelligence.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.deli.intelligence.BuildConfig
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket

/**
 * 单一状态源。负责：会话、群组列表、聊天（拉历史 + 乐观发送 + WS 增量）、
 * 红包（拆/抢/发/未拆高亮）、钱包。业务错误映射为中文 message。
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies the access token, user id and email, and is passed to ApiClient as well, so saving
     * or clearing it affects both.
     */
    private val session = SessionStore(application)
    /** The system property deli.api points the app at another server (a stand-in on this machine). */
    internal val api = ApiClient(System.getProperty("deli.api") ?: BuildConfig.API_BASE_URL, session)

    /**
     * Stays Checking until the init coroutine decides between LoggedIn and LoggedOut.
     */
    private val _session = MutableStateFlow<Session>(Session.Checking)
    val sessionState: StateFlow<Session> = _session.asStateFlow()

    /**
     * The mutable flow is internal, so other code in this module can write the list directly.
     */
    internal val _list = MutableStateFlow(ListUi())
    val listState: StateFlow<ListUi> = _list.asStateFlow()

    private val _chat = MutableStateFlow<ChatUi?>(null)
    val chatState: StateFlow<ChatUi?> = _chat.asStateFlow()

    private val _wallet = MutableStateFlow(WalletUi())
    val walletState: StateFlow<WalletUi> = _wallet.asStateFlow()

    /** 红包拆开结果弹窗（null = 未打开）。 */
    private val _redPacket = MutableStateFlow<RedPacketSheet?>(null)
    val redPacketState: StateFlow<RedPacketSheet?> = _redPacket.asStateFlow()

    /** 红包已拆状态：详情里 my_amount 非空视为"已拆"。 */
    private val _rpMeta = MutableStateFlow<Map<String, RpMeta>>(emptyMap())
    val rpMetaState: StateFlow<Map<String, RpMeta>> = _rpMeta.asStateFlow()

    /**
     * Null means no live socket. connectSocket refuses to open a second one while this is set.
     */
    internal var socket: WebSocket? = null
    /**
     * Compared with sender ids to set mine and to skip echoes of our own messages. It is null
     * after logout.
     */
    private var myId: String? = null

    init {
        // Read before the coroutine so messages can be marked as mine even before the token check
        // finishes.
        myId = session.userId
        viewModelScope.launch {
            // Without a token there is nothing to check, so the app goes straight to LoggedOut
            // with no network call.
            if (session.accessToken == null) {
                _session.value = Session.LoggedOut
            } else {
                // If the check fails, the state becomes LoggedOut, but the stored session is not
                // cleared here.
                val ok = withContext(Dispatchers.IO) { isMeAvailable() }
                _session.value = if (ok) Session.LoggedIn(session.email.orEmpty()) else Session.LoggedOut
                if (ok) {
                    myId = session.userId
                    // connectSocket subscribes to the groups listed at that moment, and the list
                    // is still loading. loadGroups subscribes again once its reply arrives.
                    loadGroups()
                    loadWallet()
                    connectSocket()
                }
            }
        }
    }

    // ── 账号 ────────────────────────────────────────────────────────────
    fun login(email: String, password: String, onError: (String) -> Unit) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { loginResult(email, password) }
            r.onSuccess {
                // The session is saved before the loads start so that they run with the new token.
                session.save(it)
                myId = it.user.id
                _session.value = Session.LoggedIn(it.user.email)
                loadGroups(); loadWallet(); connectSocket()
            }.onFailure { onError(readable(it)) }
        }
    }

    /**
     * onSent runs only on success, right after the loads are launched, not after they finish.
     */
    fun register(email: String, password: String, inviteCode: String, onError: (String) -> Unit, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { registerAccount(email, password, inviteCode) }
            r.onSuccess {
                session.save(it)
                myId = it.user.id
                _session.value = Session.LoggedIn(it.user.email)
                loadGroups(); loadWallet(); connectSocket(); onSent()
            }.onFailure { onError(readable(it)) }
        }
    }

    fun logout() {
        // 1000 is the normal-closure code. Clearing socket lets a later login pass the guard in
        // connectSocket.
        socket?.close(1000, "logout"); socket = null
        session.clear(); myId = null
        // onClosed reconnects only while the state is LoggedIn, and the state is now LoggedOut.
        _session.value = Session.LoggedOut
        // The lists are reset with loading false, so a logged-out screen shows no spinner.
        _list.value = ListUi(loading = false)
        _chat.value = null
        _wallet.value = WalletUi(loading = false)
        _rpMeta.value = emptyMap()
    }

    // ── 红包（拆/抢/未拆高亮）─────────────────────────────────────────────
    /** 打开拆红包弹窗：拉一次详情，记入已拆 meta。 */
    fun openRedPacket(id: String) {
        // The sheet opens at once with only the id; the detail fills in when the fetch returns.
        _redPacket.value = RedPacketSheet(id = id)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { fetchRedPacket(id) }
            // The result is copied into the current value. If the sheet was closed meanwhile,
            // ?.copy leaves it closed.
            r.onSuccess { d ->
                _redPacket.value = _redPacket.value?.copy(detail = d, mine = d.senderId == myId, loading = false, error = null)
                // A non-null myAmountMicro means this user has already opened the packet.
                markRp(d.id, d.myAmountMicro != null, d.status)
            }.onFailure { e ->
                _redPacket.value = _redPacket.value?.copy(loading = false, error = readable(e))
            }
        }
    }

    fun closeRedPacket() { _redPacket.value = null }

    /** 拆/抢；成功后回填金额、刷新钱包。 */
    fun claimRedPacket() {
        val sheet = _redPacket.value ?: return
        // Ignores repeat taps while a claim is running, and ignores taps before the detail has
        // loaded.
        if (sheet.claiming || sheet.detail == null) return
        _redPacket.value = sheet.copy(claiming = true, error = null)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { claimRedPacketResult(sheet) }
            r.onSuccess { claim ->
                // 回查最新详情，失败则沿用当前详情
                val fresh = withContext(Dispatchers.IO) { fetchRedPacket(sheet) }
                val cur = _redPacket.value
                if (cur != null) {
                    // justClaimedMicro holds the amount from the claim reply. When the refetch
                    // fails, the detail already in the sheet is kept.
                    _redPacket.value = cur.copy(detail = fresh.getOrNull() ?: _redPacket.value?.detail, claiming = false, justClaimedMicro = claim.amountMicro)
                } else {
                    _redPacket.value = null
                }
                // Runs even if the sheet was closed, so the chat can still show this packet as
                // opened.
                markRp(sheet.id, opened = true, status = claim.status)
                // A claim moves money, so the wallet is reloaded.
                loadWallet()
            }.onFailure { e ->
                _redPacket.value = _redPacket.value?.copy(claiming = false, error = readable(e))
            }
        }
    }

    private fun markRp(id: String, opened: Boolean, status: String?) {
        // Adding a pair replaces any earlier entry for the same id, so only the latest status is
        // kept.
        _rpMeta.value = _rpMeta.value + (id to RpMeta(opened = opened, status = status))
    }

    // ── 发红包 ──────────────────────────────────────────────────────────
    fun sendRedPacket(totalMicro: Long, count: Int, type: String, onDone: (String?) -> Unit) {
        // With no chat open, nothing is sent and onDone is never called.
        val chat = _chat.value ?: return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                createChatRedPacket(chat, totalMicro, count, type)
            }
            r.onSuccess {
                loadWallet()
                // 补拉一次消息把红包回显
                val msgs = withContext(Dispatchers.IO) { fetchChatMessages(chat) }
                // The refetch result is used only if the same group is still open. If the refetch
                // fails, the list is left as it was and onDone still reports success.
                if (msgs.isSuccess && _chat.value?.group?.id == chat.group.id) {
                    val nn = _chat.value?.nicknames.orEmpty()
                    // Senders with no known nickname fall back to the last four characters of
                    // their id in toUi.
                    val ml = msgs.getOrThrow().map { toUi(it, nn[it.senderId]) }
                    _chat.value = _chat.value?.copy(messages = ml)
                }
                onDone(null)
            }.onFailure { onDone(readable(it)) }
        }
    }

    // ── 钱包 ────────────────────────────────────────────────────────────
    fun loadWallet() {
        // The old balance and entries stay visible while the wallet reloads.
        _wallet.value = _wallet.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { loadWalletResult() }
            // The reply is a pair of wallet and entries.
            r.onSuccess { (w, books) ->
                _wallet.value = WalletUi(w.balanceMicro, w.frozenMicro, w.currency, w.status, books, false)
            }.onFailure { e -> _wallet.value = _wallet.value.copy(loading = false, error = readable(e)) }
        }
    }

    // ── 群组列表 ────────────────────────────────────────────────────────
    fun loadGroups() {
        _list.value = _list.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { loadGroupsResult() }
            // A successful reply replaces the whole list, including unread counts raised by
            // bumpUnread.
            r.onSuccess { gs ->
                _list.value = ListUi(groups = gs.map { toUi(it) }, loading = false)
                // A socket that opened before the list came subscribed to none of these groups.
                socket?.let { api.subscribe(it, gs.map { g -> g.id }) }
            }.onFailure { e -> _list.value = _list.value.copy(loading = false, error = readable(e)) }
        }
    }

    // ── 进群 ────────────────────────────────────────────────────────────
    fun openGroup(groupId: String) {
        // An id that is not in the loaded list is ignored, so a group can only be opened after
        // loadGroups has listed it.
        val group = _list.value.groups.firstOrNull { it.id == groupId } ?: return
        _chat.value = ChatUi(group = group)
        // Subscribing happens only if a socket is up. connectSocket and loadGroups subscribe the
        // groups listed at that moment.
        socket?.let { api.subscribe(it, listOf(groupId)) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { fetchGroupMembersAndMessages(groupId) }
            // The reply is members and messages together; if either fails, the whole load shows
            // one error.
            r.onSuccess { (members, msgs) ->
                // A reply for a group that is no longer open is dropped.
                if (_chat.value?.group?.id != groupId) return@onSuccess
                // members is keyed by user id, and so is nicknames, which lets later lookups use a
                // message's senderId.
                val nicknames = members.mapValues { it.value.nickname }
                val uiMsgs = msgs.map { toUi(it, nicknames[it.senderId]) }
                _chat.value = _chat.value?.copy(messages = uiMsgs, nicknames = nicknames, loading = false, error = null)
                // 标记已读到最新一条
                msgs.lastOrNull()?.let { last ->
                    withContext(Dispatchers.IO) { markGroupRead(groupId, last.seq) }
                }
                // Clears the badge in the list even when there was no message to mark.
                refreshUnread(groupId)
                // 拉群资料（简介等）
                val gd = withContext(Dispatchers.IO) { fetchGroup(groupId) }
                // The fuller group data replaces the list copy, and unread is forced to 0 because
                // this chat is open.
                gd.onSuccess { dto -> if (_chat.value?.group?.id == groupId) _chat.value = _chat.value?.copy(group = toUi(dto).copy(unread = 0)) }
            }.onFailure { e ->
                if (_chat.value?.group?.id == groupId) _chat.value = _chat.value?.copy(loading = false, error = readable(e))
            }
        }
    }

    /**
     * Reloads the list so unread counts come from the server again.
     */
    fun closeChat() { _chat.value = null; loadGroups() }

    // ── 文本乐观发送 ────────────────────────────────────────────────────
    fun sendText(text: String) {
        val chat = _chat.value ?: return
        val body = text.trim()
        if (body.isEmpty() || chat.sending) return
        // Built from epoch millis. The sending flag below stops a second send in the same
        // millisecond.
        val clientId = "c-${System.currentTimeMillis()}"
        // seq 0 and pending true mark a message the server has not confirmed yet.
        val optimistic = MessageUi(
            id = clientId, seq = 0, mine = true, senderId = myId.orEmpty(), senderName = "我",
            type = "text", text = body, chain = "", address = "", mediaUrl = null, time = nowHhMm(), pending = true,
        )
        // sending stays true until the reply, which blocks any further sendText call.
        _chat.value = chat.copy(messages = chat.messages + optimistic, sending = true)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { sendTextMessage(chat, body, clientId) }
            // If the chat was closed or another one opened while sending, the result is dropped.
            val cur = _chat.value?.takeIf { it.group.id == chat.group.id } ?: return@launch
            r.onSuccess { sent ->
                val replaced = cur.messages.map { m ->
                    if (m.id == clientId) m.copy(id = sent.id, seq = sent.seq, pending = false, time = hhmm(sent.createdAt)) else m
                }
                _chat.value = cur.copy(messages = replaced, sending = false, error = null)
            }.onFailure { e ->
                val replaced = cur.messages.map { m -> if (m.id == clientId) m.copy(pending = true) else m }
                _chat.value = cur.copy(messages = replaced, sending = false, error = readable(e))
            }
        }
    }

    // ── WS 增量 ─────────────────────────────────────────────────────────
    internal fun connectSocket() {
        // Only one socket at a time. onClosed sets socket back to null, so a later reconnect can
        // pass this guard.
        if (socket != null) return
        socket = api.openSocket(
            onEvent = { ev ->
                val type = ev["type"]?.jsonPrimitive?.content
                val groupId = ev["group_id"]?.jsonPrimitive?.content
                if (type == "message.new" && groupId != null) {
                    val opened = _chat.value
                    // Messages for the open group go into the chat. Messages for any other group
                    // only raise that group's unread count.
                    if (opened != null && opened.group.id == groupId) {
                        val raw = ev["message"] as? JsonObject
                        val senderId = raw?.get("sender_id")?.jsonPrimitive?.content.orEmpty()
                        // 自己乐观发送已回显
                        if (senderId != myId) appendIncoming(groupId, raw)
                    } else {
                        bumpUnread(groupId)
                    }
                }
            },
            onClosed = {
                socket = null
                if (_session.value is Session.LoggedIn) {
                    viewModelScope.launch {
                        // Reconnects only while logged in, so logout and failed logins do not
                        // reopen the socket.
                        connectSocketAfterDelay()
                    }
                }
            },
        )
        // 初始订阅所有群
        socket?.let { api.subscribe(it, _list.value.groups.map { g -> g.id }) }
    }

    /** 把 WS 推来的他人消息追加进当前群；未知发送者补拉昵称。 */
    private fun appendIncoming(groupId: String, raw: JsonObject?) {
        val cur = _chat.value ?: return
        if (raw == null) return
        val id = raw["id"]?.jsonPrimitive?.content ?: return
        // Drops a message whose id is already listed, for example one already loaded from history.
        if (cur.messages.any { it.id == id }) return
        val kind = raw["type"]?.jsonPrimitive?.content ?: "text"
        val content = raw["content"] as? JsonObject
        val senderId = raw["sender_id"]?.jsonPrimitive?.content.orEmpty()
        val embeddedName = (raw["sender"] as? JsonObject)?.get("nickname")
            ?.jsonPrimitive?.contentOrNull
        val nn = cur.nicknames[senderId]
        // Any message from an unknown sender starts one nickname fetch, and its result replaces
        // the whole nickname map.
        if (nn == null && senderId.isNotEmpty() && senderId != myId) {
            // 未知发送者：拉一次 members 刷新昵称，后续消息即见真昵称
            viewModelScope.launch {
                val m = withContext(Dispatchers.IO) {
                    fetchMemberNicknames(groupId)
                }
                if (m.isSuccess && _chat.value?.group?.id == groupId) {
                    _chat.value = _chat.value?.copy(nicknames = m.getOrThrow())
                }
            }
        }
        // Fallback order: stored nickname, then the nickname embedded in the event, then the last
        // four characters of the id, so sender id abcd1234 with neither name shows 1234.
        val incomingName = nn ?: embeddedName ?: senderId.takeLast(4)
        // The seq is local: one more than the last listed message, so 41 becomes 42. The server's
        // own seq is not used here.
        val seq = (cur.messages.lastOrNull()?.seq ?: 0L) + 1
        val msg = MessageUi(
            id = id, seq = seq, mine = senderId == myId, senderId = senderId,
            senderName = incomingName, type = kind,
            text = content?.get("text")?.jsonPrimitive?.content.orEmpty(),
            chain = content?.get("chain")?.jsonPrimitive?.content.orEmpty(),
            address = content?.get("address")?.jsonPrimitive?.content.orEmpty(),
            mediaUrl = content?.get("url")?.jsonPrimitive?.content,
            time = nowHhMm(),
            rpId = content?.get("red_packet_id")?.jsonPrimitive?.contentOrNull,
            rpTotalMicro = content?.get("total_micro")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            rpCount = content?.get("count")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
        )
        // Appends to the copy read at the start, while the nickname fetch above writes its own
        // later update.
        _chat.value = cur.copy(messages = cur.messages + msg)
    }

    private fun bumpUnread(groupId: String) {
        val cur = _list.value
        // Groups not in the list are ignored, so a message for an unlisted group changes nothing.
        _list.value = cur.copy(groups = cur.groups.map { if (it.id == groupId) it.copy(unread = it.unread + 1) else it })
    }

    private fun refreshUnread(groupId: String) {
        val cur = _list.value
        _list.value = cur.copy(groups = cur.groups.map { if (it.id == groupId) it.copy(unread = 0) else it })
    }

    /**
     * The socket is closed when the ViewModel is destroyed; no reconnect follows because nothing
     * is launched here.
     */
    override fun onCleared() { socket?.close(1000, "bye"); socket = null; super.onCleared() }

    // ── 映射 / 中文错误 ─────────────────────────────────────────────────
    private fun readable(t: Throwable): String = when (t) {
        is ApiException -> when (t.code) {
            "INVALID_CREDENTIALS" -> "邮箱或密码不对"
            "AUTH_INVITE_INVALID" -> "邀请码无效或已过期"
            "AUTH_INVITE_EXHAUSTED" -> "邀请码已被用尽"
            "MUTED" -> "你已被禁言"
            "SENSITIVE_WORD_BLOCKED" -> "消息含敏感词，已被拦截"
            "GROUP_FROZEN" -> "群已冻结，只有管理员能发言"
            "RATE_LIMITED" -> "发得太快了，歇一下"
            else -> t.message ?: "请求失败"
        }
        else -> t.message ?: "网络异常"
    }

    /** 服务端时间转本地 HH:mm；空格分隔的无时区时间按 UTC 处理，解析失败用当前时间。 */
    private fun hhmm(iso: String?): String {
        if (iso == null) return nowHhMm()
        return runCatching {
            // A value written as date space time becomes date T time, and Z is added when there is
            // neither Z nor a plus offset, so it is read as UTC.
            val s = iso.replace(" ", "T")
            val instant = Instant.parse(if (!s.endsWith("Z") && !s.contains("+")) s + "Z" else s)
            // Formats in the device's time zone.
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(instant)
        }.getOrDefault(nowHhMm())
    }

    private fun nowHhMm(): String = DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault()).format(Instant.now())

    /**
     * A group counts as frozen when its status is anything other than active, or when frozenAt is
     * set.
     */
    private fun toUi(group: GroupDto): GroupUi {
        // notice is preferred; announcement is used only when notice is null, and an empty string
        // when both are.
        val notice = group.notice ?: group.announcement ?: ""
        return GroupUi(
            id = group.id,
            name = group.name,
            notice = notice,
            members = group.memberCount,
            unread = group.unread,
            frozen = group.status != "active" || group.frozenAt != null,
            avatarUrl = group.avatarUrl,
        )
    }

    private fun toUi(msg: MessageDto, nickname: String?): MessageUi {
        val content = msg.content as? JsonObject
        // Same fallback as for live messages: the last four characters of the sender id when there
        // is no nickname.
        val name = nickname ?: msg.senderId.takeLast(4)
        return MessageUi(
            id = msg.id, seq = msg.seq,
            mine = msg.senderId == myId,
            senderId = msg.senderId, senderName = name,
            type = msg.type,
            text = content?.get("text")?.jsonPrimitive?.content.orEmpty(),
            chain = content?.get("chain")?.jsonPrimitive?.content.orEmpty(),
            address = content?.get("address")?.jsonPrimitive?.content.orEmpty(),
            mediaUrl = content?.get("url")?.jsonPrimitive?.content,
            time = hhmm(msg.createdAt),
            rpId = content?.get("red_packet_id")?.jsonPrimitive?.contentOrNull,
            rpTotalMicro = content?.get("total_micro")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            rpCount = content?.get("count")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
        )
    }
}
