/*
 * Describes one group chat message as JSON, with kotlinx.serialization mapping snake_case keys to
 * properties. Fields that have defaults may be absent from a payload, which still decodes.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Content stays a raw JsonElement, so its shape is left to whoever reads the type field. A missing
 * status decodes as "sent" and a missing seq as 0.
 */
@Serializable
data class MessageDto(
    val id: String,
    @SerialName("group_id") val groupId: String,
    @SerialName("sender_id") val senderId: String,
    val sender: SenderDto? = null,
    @SerialName("client_msg_id") val clientMsgId: String? = null,
    val seq: Long = 0,
    val type: String,
    val content: JsonElement? = null,
    val status: String = "sent",
    @SerialName("quoted_message_id") val quotedMessageId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
