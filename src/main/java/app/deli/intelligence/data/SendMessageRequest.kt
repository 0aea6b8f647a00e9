package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Body of a new message; client_msg_id lets the reply replace the optimistic row. */
@Serializable
data class SendMessageRequest(
    val type: String,
    val content: JsonObject,
    @SerialName("client_msg_id") val clientMsgId: String,
)
