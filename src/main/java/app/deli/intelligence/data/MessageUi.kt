package app.deli.intelligence.data

/** Message for the conversation UI. */
data class MessageUi(
    val id: String,
    val seq: Long,
    val mine: Boolean,
    val senderId: String,
    val senderName: String,
    val type: String,
    val text: String,
    val chain: String,
    val address: String,
    val mediaUrl: String?,
    val time: String,
    val pending: Boolean = false,
    val rpId: String? = null,
    val rpTotalMicro: Long = 0L,
    val rpCount: Int = 0,
)
