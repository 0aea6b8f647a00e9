/*
 * Wraps the backend's HTTP and WebSocket API for the data layer. Every REST call goes through
 * request, which sets the method and JSON body and, unless auth is false, adds a Bearer header
 * from the SessionStore's current access token. execute then runs the call synchronously and
 * either parses the body into a DTO or throws the ApiException built by parseError. Because
 * execute blocks, callers must keep these methods off the main thread. openSocket opens a live
 * event stream with the same client and token, and subscribe sends group ids over a socket that is
 * already open.
 */
package app.deli.intelligence.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@OptIn(ExperimentalSerializationApi::class)
class ApiClient(private val baseUrl: String, private val session: SessionStore) {
    /**
     * ignoreUnknownKeys accepts response fields the DTOs lack. explicitNulls = false omits nulls
     * when encoding and reads missing keys as null for nullable properties. encodeDefaults = true
     * writes default-valued request fields.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * REST calls and the socket share one client and its connection pool. pingInterval makes the
     * WebSocket send a ping every 20 seconds and fail if pongs stop arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * path is appended to baseUrl unchanged, so it must start with '/' and already carry any
     * encoded query string. POST and PATCH with a null body send '{}', and any other method string
     * throws IllegalStateException.
     */
    private fun request(path: String, method: String = "GET", body: String? = null, auth: Boolean = true): Request.Builder {
        val builder = Request.Builder().url(baseUrl + path)
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((body ?: "{}").toRequestBody(jsonMedia))
            "PATCH" -> builder.patch((body ?: "{}").toRequestBody(jsonMedia))
            "DELETE" -> builder.delete()
            else -> error("unsupported method $method")
        }
        // With no stored token, the request is sent without the header rather than failing here.
        // The token is read each time a request is built, so a new token applies to later calls.
        if (auth) session.accessToken?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private fun <T> execute(builder: Request.Builder, parse: (String) -> T): T {
        // use closes the response on both return and throw. The body is read fully before the
        // status check so error bodies can be parsed, and a null body becomes "". Network failures
        // surface from execute() as IOException, not ApiException.
        client.newCall(builder.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw parseError(raw, response.code)
            return parse(raw)
        }
    }

    /**
     * The auth endpoints pass auth = false, so no Authorization header is attached even when a
     * token is stored.
     */
    fun register(email: String, password: String, inviteCode: String): TokenPairDto =
        execute(request("/auth/register", "POST", json.encodeToString(RegisterRequest.serializer(), RegisterRequest(email, password, inviteCode)), auth = false)) {
            json.decodeFromString(TokenPairDto.serializer(), it)
        }

    fun login(email: String, password: String): TokenPairDto =
        execute(request("/auth/login", "POST", json.encodeToString(LoginRequest.serializer(), LoginRequest(email, password)), auth = false)) {
            json.decodeFromString(TokenPairDto.serializer(), it)
        }

    fun me(): MeDto = execute(request("/me")) { json.decodeFromString(MeDto.serializer(), it) }

    fun groups(): List<GroupDto> = execute(request("/groups")) {
        // List endpoints answer with a page wrapper, and only its items are returned.
        json.decodeFromString(PageDto.serializer(GroupDto.serializer()), it).items
    }

    fun redPacket(id: String): RedPacketDto = execute(request("/red-packets/$id")) {
        json.decodeFromString(RedPacketDto.serializer(), it)
    }

    fun claimRedPacket(id: String): ClaimResultDto = execute(request("/red-packets/$id/claim", "POST", "{}")) {
        json.decodeFromString(ClaimResultDto.serializer(), it)
    }

    /**
     * Amount, count and type pass into the request body without checks here, so a server rejection
     * comes back as ApiException.
     */
    fun createRedPacket(groupId: String, totalMicro: Long, count: Int, type: String): RedPacketDto = execute(
        request(
            "/groups/$groupId/red-packets",
            "POST",
            json.encodeToString(CreateRedPacketRequest.serializer(), CreateRedPacketRequest(totalMicro, count, type))
        )
    ) {
        json.decodeFromString(RedPacketDto.serializer(), it)
    }

    fun wallet(): WalletSummaryDto = execute(request("/wallet")) {
        json.decodeFromString(WalletSummaryDto.serializer(), it)
    }

    /**
     * Each call asks for at most 20 ledger entries.
     */
    fun ledger(): List<LedgerEntryDto> = execute(request("/wallet/ledger?limit=20")) {
        json.decodeFromString(PageDto.serializer(LedgerEntryDto.serializer()), it).items
    }

    fun group(groupId: String): GroupDto = execute(request("/groups/$groupId")) {
        json.decodeFromString(GroupDto.serializer(), it)
    }

    fun members(groupId: String): List<MemberDto> = execute(request("/groups/$groupId/members")) {
        json.decodeFromString(PageDto.serializer(MemberDto.serializer()), it).items
    }

    fun messages(groupId: String): List<MessageDto> = execute(request("/groups/$groupId/messages")) {
        json.decodeFromString(PageDto.serializer(MessageDto.serializer()), it).items
    }

    /**
     * The text is wrapped as {"text": text} under message type "text", and clientMsgId is sent
     * alongside it.
     */
    fun sendText(groupId: String, text: String, clientMsgId: String): MessageDto = execute(
        request(
            "/groups/$groupId/messages",
            "POST",
            json.encodeToString(
                SendMessageRequest.serializer(),
                SendMessageRequest("text", buildJsonObject { put("text", text) }, clientMsgId)
            )
        )
    ) {
        json.decodeFromString(MessageDto.serializer(), it)
    }

    fun markRead(groupId: String, lastReadSeq: Long) {
        // lastReadSeq is a Long, so the templated body stays valid JSON. The response is passed
        // through unparsed and discarded, so only errors matter.
        execute(request("/groups/$groupId/read", "POST", """{"last_read_seq":$lastReadSeq}""")) { it }
    }

    fun openSocket(onEvent: (JsonObject) -> Unit, onClosed: (String) -> Unit): WebSocket? {
        // Without a token, no socket is opened and null is returned.
        val token = session.accessToken ?: return null
        val wsUrl = baseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws?token=$token"
        val req = Request.Builder().url(wsUrl).build()
        return client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that aren't valid JSON objects are dropped. onEvent runs on OkHttp's
                // socket thread, and an exception it throws is not caught by runCatching.
                runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()?.let(onEvent)
            }

            // Only failures call onClosed. A normal close by the server doesn't reach it, because
            // onClosing and onClosed aren't overridden.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onClosed(t.message ?: "socket failure")
            }
        })
    }

    fun subscribe(socket: WebSocket, groupIds: List<String>) {
        // Ids are quoted but not escaped, so they must contain no quotes or backslashes. An empty
        // list sends "group_ids":[].
        socket.send("""{"type":"subscribe","group_ids":[${groupIds.joinToString(",") { "\"$it\"" }}]}""")
    }
}

private fun parseError(body: String, status: Int): ApiException {
    // Bodies that aren't JSON objects give null here and fall back to the defaults below.
    val obj = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    // For example, a 502 with an HTML page yields code HTTP_502 and the first 200 characters of
    // the page as the message.
    val code = (obj?.get("code") as? JsonPrimitive)?.content ?: "HTTP_$status"
    // The message is taken from "message" first, then from "detail", then from the raw body
    // trimmed to 200 characters.
    val message = (obj?.get("message") as? JsonPrimitive)?.content
        ?: (obj?.get("detail") as? JsonPrimitive)?.content
        ?: body.take(200)
    return ApiException(code, message, status)
}
