package app.deli.intelligence.data

/**
 * Defaults describe a new chat: loading, no messages, no error yet.
 */
data class ChatUi(
    val group: GroupUi,
    val messages: List<MessageUi> = emptyList(),
    /** user_id -> group nickname. */
    val nicknames: Map<String, String> = emptyMap(),
    val loading: Boolean = true,
    val error: String? = null,
    /** 勿扰。 */
    val muted: Boolean = false,
    /** True while a send is in flight for this chat. */
    val sending: Boolean = false,
)
