// Stand-in for the app's chat / wallet API (HTTP + WebSocket), which cannot be had here. Not part
// of the app: a small working server on this machine, written from what ApiClient sends and the
// DTOs in app.deli.intelligence.data read. All state is in memory, seeded from stubs/seed.json,
// and every reply is computed from that state and the request.
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** `main PORT`: serves the API on 127.0.0.1:PORT and prints its base URL. */
fun main(args: Array<String>) {
    val api = ApiStandIn()
    println(api.start(args.firstOrNull()?.toInt() ?: 0))
    Thread.currentThread().join()
}

class ApiStandIn {
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private class User(val id: String, val email: String, val password: String, val nickname: String, val walletStatus: String) {
        var balance = 0L
        val ledger = ArrayList<JsonObject>()
        val sendTimes = ArrayList<Long>()
    }

    private class Member(val userId: String, val nickname: String, val muted: Boolean, var readSeq: Long)

    private class Group(val id: String, val name: String, val owner: String, val notice: String?, val status: String, val frozenAt: String?) {
        val members = LinkedHashMap<String, Member>()
        val messages = ArrayList<JsonObject>()
    }

    private class Packet(
        val id: String, val groupId: String, val senderId: String, val type: String, val total: Long,
        val shares: ArrayDeque<Long>, var expiresAt: Instant,
    ) {
        val claims = ArrayList<JsonObject>()
        var refunded = false
    }

    private var server = MockWebServer()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val invites = HashMap<String, Pair<String, Int>>()
    private val groups = LinkedHashMap<String, Group>()
    private val packets = HashMap<String, Packet>()
    /** Each open WebSocket with the groups it subscribed to, of those its user is in. */
    private val subscriptions = HashMap<WebSocket, MutableSet<String>>()
    private val seed = Json.parseToJsonElement(javaClass.getResource("/seed.json")!!.readText()).jsonObject
    private val sensitiveWords = seed["sensitive_words"]!!.jsonArray.map { it.jsonPrimitive.content }
    private val rateMessages = seed["rate_limit"]!!.jsonObject["messages"]!!.jsonPrimitive.int
    private val rateWindowMs = seed["rate_limit"]!!.jsonObject["seconds"]!!.jsonPrimitive.long * 1000
    private var nextId = 1
    private lateinit var origin: String

    /** Paths (after /api/v1) whose answers come this many milliseconds late, as over a slow network. */
    val slow = ConcurrentHashMap<String, Long>()

    /** Starts on 127.0.0.1:[port] (0 picks a free one) and returns the base URL the app uses. */
    fun start(port: Int = 0): String {
        // A fixed port, so that the server can listen on it again after dropConnections.
        listen(if (port != 0) port else ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort })
        origin = "http://127.0.0.1:${server.port}"
        load()
        return "$origin/api/v1"
    }

    private fun listen(port: Int) {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                handle(request).setHeadersDelay(slow[request.requestUrl!!.encodedPath.removePrefix("/api/v1")] ?: 0, TimeUnit.MILLISECONDS)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    /** Cuts every connection, open WebSockets included, as a network drop would; then listens again on the same port. */
    fun dropConnections() {
        val port = server.port
        server.shutdown()
        synchronized(this) { subscriptions.clear() }
        listen(port)
    }

    @Synchronized
    private fun load() {
        for (u in seed["users"]!!.jsonArray.map { it.jsonObject }) {
            val user = User(u.str("id")!!, u.str("email")!!, u.str("password")!!, u.str("nickname")!!, u.str("wallet_status") ?: "active")
            users[user.id] = user
            val deposit = u["deposit_micro"]!!.jsonPrimitive.long
            if (deposit > 0) book(user, "credit", deposit, "deposit", null, "链上入金")
        }
        for (i in seed["invites"]!!.jsonArray.map { it.jsonObject }) {
            invites[i.str("code")!!] = i.str("group_id")!! to i["uses_left"]!!.jsonPrimitive.int
        }
        for (g in seed["groups"]!!.jsonArray.map { it.jsonObject }) {
            val group = Group(g.str("id")!!, g.str("name")!!, g.str("owner_user_id")!!, g.str("notice"), g.str("status") ?: "active", g.str("frozen_at"))
            groups[group.id] = group
            for (m in g["members"]!!.jsonArray.map { it.jsonObject }) {
                group.members[m.str("user_id")!!] = Member(m.str("user_id")!!, m.str("nickname")!!, m.str("muted") == "true", 0)
            }
            for (m in g["messages"]!!.jsonArray.map { it.jsonObject }) {
                val content = m["content"]!!.jsonObject
                val url = content.str("url")
                val fixed = if (url != null) JsonObject(content + ("url" to JsonPrimitive(origin + url))) else content
                post(group, m.str("sender_id")!!, m.str("type")!!, fixed, null, m.str("created_at"))
            }
            for (p in g["red_packets"]?.jsonArray.orEmpty().map { it.jsonObject }) {
                val packet = createPacket(group, users[p.str("sender_id")]!!, p)
                p["claimed_by"]?.jsonArray?.forEach { claim(packet, users[it.jsonPrimitive.content]!!) }
                if (p.str("expired") == "true") packet.expiresAt = Instant.now().minusSeconds(60)
            }
        }
    }

    @Synchronized
    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath.removePrefix("/api/v1")
        val body = req.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        return try {
            if (path.startsWith("/media/")) return media(path)
            if (path == "/ws") return socket(url.queryParameter("token"))
            when (req.method + " " + path) {
                "POST /auth/register" -> return ok(register(body))
                "POST /auth/login" -> return ok(login(body))
            }
            val me = users[tokens[req.getHeader("Authorization")?.removePrefix("Bearer ")]]
                ?: throw Fail(401, "UNAUTHORIZED", "登录已失效")
            ok(route(req.method!!, path.split("/").drop(1), me, body, url.queryParameter("limit")))
        } catch (f: Fail) {
            MockResponse().setResponseCode(f.status).setBody(buildJsonObject { put("code", f.code); put("message", f.message) }.toString())
        }
    }

    private fun route(method: String, p: List<String>, me: User, body: JsonObject, limit: String?): JsonElement = when {
        method == "GET" && p == listOf("me") -> buildJsonObject {
            put("user", userJson(me)); put("role", "user"); put("wallet", walletJson(me, "available"))
        }
        method == "GET" && p == listOf("wallet") -> walletJson(me, "status")
        method == "GET" && p == listOf("wallet", "ledger") -> page(me.ledger.asReversed().take(limit?.toInt() ?: 20))
        method == "GET" && p == listOf("groups") -> page(groups.values.filter { me.id in it.members }.map { groupJson(it, me) })
        p.size >= 2 && p[0] == "groups" -> groupRoute(method, p.drop(2), member(p[1], me), me, body)
        p.size >= 2 && p[0] == "red-packets" -> {
            val packet = packets[p[1]] ?: throw Fail(404, "NOT_FOUND", "红包不存在")
            member(packet.groupId, me)
            if (method == "POST" && p.getOrNull(2) == "claim") claim(packet, me) else packetJson(packet, me)
        }
        else -> throw Fail(404, "NOT_FOUND", "没有这个接口")
    }

    private fun groupRoute(method: String, rest: List<String>, g: Group, me: User, body: JsonObject): JsonElement = when (method + " " + rest.joinToString("/")) {
        "GET " -> groupJson(g, me)
        "GET members" -> page(g.members.values.map { buildJsonObject { put("user_id", it.userId); put("nickname", it.nickname) } })
        "GET messages" -> page(g.messages)
        "POST messages" -> send(g, me, body)
        "POST read" -> {
            g.members[me.id]!!.readSeq = body["last_read_seq"]!!.jsonPrimitive.long
            JsonObject(emptyMap())
        }
        "POST red-packets" -> packetJson(createPacket(g, me, body), me)
        else -> throw Fail(404, "NOT_FOUND", "没有这个接口")
    }

    // ── auth ────────────────────────────────────────────────────────────
    private fun register(body: JsonObject): JsonObject {
        val email = body.str("email")!!
        val (groupId, left) = invites[body.str("invite_code")] ?: throw Fail(400, "AUTH_INVITE_INVALID", "invite code invalid")
        if (left <= 0) throw Fail(400, "AUTH_INVITE_EXHAUSTED", "invite code used up")
        if (users.values.any { it.email == email }) throw Fail(409, "EMAIL_TAKEN", "该邮箱已注册")
        invites[body.str("invite_code")!!] = groupId to left - 1
        val user = User("u-" + UUID.randomUUID().toString().take(8), email, body.str("password")!!, email.substringBefore("@"), "active")
        users[user.id] = user
        val group = groups[groupId]!!
        group.members[user.id] = Member(user.id, user.nickname, false, group.messages.size.toLong())
        return tokenPair(user)
    }

    private fun login(body: JsonObject): JsonObject {
        val user = users.values.firstOrNull { it.email == body.str("email") && it.password == body.str("password") }
            ?: throw Fail(401, "INVALID_CREDENTIALS", "email or password wrong")
        return tokenPair(user)
    }

    private fun tokenPair(user: User): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return buildJsonObject { put("access_token", token); put("user", userJson(user)) }
    }

    // ── messages ────────────────────────────────────────────────────────
    private fun send(g: Group, me: User, body: JsonObject): JsonObject {
        if (g.status != "active" || g.frozenAt != null) throw Fail(403, "GROUP_FROZEN", "group frozen")
        if (g.members[me.id]!!.muted) throw Fail(403, "MUTED", "muted")
        val content = body["content"]!!.jsonObject
        if (sensitiveWords.any { content.str("text").orEmpty().contains(it) }) throw Fail(422, "SENSITIVE_WORD_BLOCKED", "blocked")
        val now = System.currentTimeMillis()
        me.sendTimes.removeAll { now - it > rateWindowMs }
        if (me.sendTimes.size >= rateMessages) throw Fail(429, "RATE_LIMITED", "too fast")
        me.sendTimes += now
        return post(g, me.id, body.str("type") ?: "text", content, body.str("client_msg_id"))
    }

    /** Appends a message with the next seq and pushes it to the sockets that subscribed to the group. */
    private fun post(g: Group, senderId: String, type: String, content: JsonObject, clientMsgId: String?, createdAt: String? = null): JsonObject {
        val msg = buildJsonObject {
            put("id", "m-${nextId++}"); put("group_id", g.id); put("sender_id", senderId)
            put("sender", buildJsonObject { put("id", senderId); put("nickname", g.members[senderId]?.nickname) })
            put("client_msg_id", clientMsgId); put("seq", g.messages.size + 1); put("type", type)
            put("content", content); put("status", "sent"); put("created_at", createdAt ?: Instant.now().toString())
        }
        g.messages += msg
        val event = buildJsonObject { put("type", "message.new"); put("group_id", g.id); put("message", msg) }.toString()
        subscriptions.filterValues { g.id in it }.keys.forEach { it.send(event) }
        return msg
    }

    // ── red packets ─────────────────────────────────────────────────────
    private fun createPacket(g: Group, me: User, body: JsonObject): Packet {
        val total = body["total_micro"]!!.jsonPrimitive.long
        val count = body["count"]!!.jsonPrimitive.int
        val type = body.str("type") ?: "random"
        if (count !in 1..100 || total < count * MIN_SHARE) throw Fail(400, "RED_PACKET_INVALID", "每份至少 0.01 USDT，个数 1~100")
        if (me.walletStatus != "active" || me.balance < total) throw Fail(400, "INSUFFICIENT_BALANCE", "余额不足")
        val shares = if (type == "equal") {
            List(count) { i -> total / count + if (i < total % count) 1 else 0 }
        } else {
            // Cut the part above the minimum at count - 1 random points.
            val cuts = (List(count - 1) { ThreadLocalRandom.current().nextLong(total - count * MIN_SHARE + 1) } + 0L + (total - count * MIN_SHARE)).sorted()
            cuts.zipWithNext { a, b -> b - a + MIN_SHARE }
        }
        val packet = Packet("rp-${nextId++}", g.id, me.id, type, total, ArrayDeque(shares), Instant.now().plusSeconds(24 * 3600))
        packets[packet.id] = packet
        book(me, "debit", total, "red_packet", packet.id, "发红包")
        post(g, me.id, "red_packet", buildJsonObject {
            put("red_packet_id", packet.id); put("total_micro", total); put("count", count); put("type", type)
        }, null)
        return packet
    }

    private fun claim(packet: Packet, me: User): JsonObject {
        expire(packet)
        if (packet.claims.any { it.str("user_id") == me.id }) throw Fail(409, "RED_PACKET_ALREADY_CLAIMED", "你已经领过了")
        if (packet.refunded) throw Fail(410, "RED_PACKET_EXPIRED", "红包已过期")
        val amount = packet.shares.removeFirstOrNull() ?: throw Fail(410, "RED_PACKET_FINISHED", "红包已领完")
        packet.claims += buildJsonObject {
            put("user_id", me.id); put("nickname", groups[packet.groupId]!!.members[me.id]?.nickname)
            put("amount_micro", amount); put("claimed_at", Instant.now().toString())
        }
        book(me, "credit", amount, "red_packet", packet.id, "领红包")
        return buildJsonObject {
            put("red_packet_id", packet.id); put("amount_micro", amount); put("balance_micro", me.balance)
            put("remaining_count", packet.shares.size); put("status", status(packet))
        }
    }

    /** A packet past its expiry gives what is left back to its sender, once. */
    private fun expire(packet: Packet) {
        if (packet.refunded || packet.shares.isEmpty() || Instant.now().isBefore(packet.expiresAt)) return
        packet.refunded = true
        book(users[packet.senderId]!!, "credit", packet.shares.sum(), "refund", packet.id, "红包过期退回")
    }

    private fun status(packet: Packet) = when {
        packet.refunded -> "expired"
        packet.shares.isEmpty() -> "finished"
        else -> "active"
    }

    private fun packetJson(packet: Packet, me: User): JsonObject {
        expire(packet)
        val claimed = packet.claims.sumOf { it["amount_micro"]!!.jsonPrimitive.long }
        val best = packet.claims.maxByOrNull { it["amount_micro"]!!.jsonPrimitive.long }
        return buildJsonObject {
            put("id", packet.id); put("group_id", packet.groupId); put("sender_id", packet.senderId); put("type", packet.type)
            put("total_micro", packet.total); put("count", packet.shares.size + packet.claims.size)
            put("remaining_micro", packet.total - claimed); put("remaining_count", packet.shares.size)
            put("status", status(packet)); put("expires_at", packet.expiresAt.toString())
            put("claimed_micro", claimed); put("claimed_count", packet.claims.size)
            put("my_amount_micro", packet.claims.firstOrNull { it.str("user_id") == me.id }?.get("amount_micro") ?: JsonNull)
            put("best_luck_user_id", best?.str("user_id")); put("best_luck_amount_micro", best?.get("amount_micro") ?: JsonNull)
            put("claims", JsonArray(packet.claims))
        }
    }

    // ── wallet ──────────────────────────────────────────────────────────
    private fun book(user: User, direction: String, amount: Long, biz: String, bizId: String?, memo: String) {
        user.balance += if (direction == "credit") amount else -amount
        user.ledger += buildJsonObject {
            put("id", "l-${nextId++}"); put("direction", direction); put("amount_micro", amount)
            put("balance_after_micro", user.balance); put("biz_type", biz); put("biz_id", bizId)
            put("memo", memo); put("created_at", Instant.now().toString())
        }
    }

    private fun walletJson(user: User, statusKey: String) = buildJsonObject {
        put("balance_micro", user.balance); put("frozen_micro", 0); put("currency", "USDT")
        if (statusKey == "available") put("available", user.walletStatus == "active") else put("status", user.walletStatus)
    }

    // ── helpers ─────────────────────────────────────────────────────────
    private fun member(groupId: String, me: User): Group {
        val g = groups[groupId] ?: throw Fail(404, "NOT_FOUND", "群不存在")
        if (me.id !in g.members) throw Fail(403, "NOT_MEMBER", "你不在这个群")
        return g
    }

    private fun groupJson(g: Group, me: User) = buildJsonObject {
        put("id", g.id); put("name", g.name); put("owner_user_id", g.owner); put("notice", g.notice)
        put("status", g.status); put("frozen_at", g.frozenAt); put("member_count", g.members.size)
        put("msg_seq", g.messages.size)
        val read = g.members[me.id]!!.readSeq
        put("unread", g.messages.count { it["seq"]!!.jsonPrimitive.long > read && it.str("sender_id") != me.id })
    }

    private fun userJson(user: User) = buildJsonObject { put("id", user.id); put("email", user.email) }

    private fun page(items: List<JsonElement>) = buildJsonObject { put("items", JsonArray(items)) }

    private fun ok(body: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun media(path: String): MockResponse {
        val file = javaClass.getResource(path) ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(file.readBytes()))
    }

    private fun socket(token: String?): MockResponse {
        val userId = tokens[token] ?: throw Fail(401, "UNAUTHORIZED", "登录已失效")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // subscribe: adds the groups of the list that this user is in, and answers with them.
                val ids = Json.parseToJsonElement(text).jsonObject["group_ids"]?.jsonArray.orEmpty()
                val mine = synchronized(this@ApiStandIn) {
                    ids.filter { groups[it.jsonPrimitive.content]?.members?.contains(userId) == true }
                        .also { m -> subscriptions.getOrPut(webSocket) { HashSet() } += m.map { it.jsonPrimitive.content } }
                }
                webSocket.send(buildJsonObject { put("type", "subscribed"); put("group_ids", JsonArray(mine)) }.toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@ApiStandIn) { subscriptions.remove(webSocket) }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(this@ApiStandIn) { subscriptions.remove(webSocket) }
            }
        })
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private companion object {
        const val MIN_SHARE = 10_000L
    }
}
