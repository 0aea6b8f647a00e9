/*
 * Asks the API to create a red packet in the chat's group; any thrown exception becomes a failed
 * Result.
 */
package app.deli.intelligence.data

suspend fun AppViewModel.createChatRedPacket(
    chat: ChatUi,
    totalMicro: Long,
    count: Int,
    type: String,
): Result<RedPacketDto> = runCatching { api.createRedPacket(chat.group.id, totalMicro, count, type) }
