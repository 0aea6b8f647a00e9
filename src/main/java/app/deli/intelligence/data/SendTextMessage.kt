/*
 * Sends text to the chat's group tagged with the caller's clientId; exceptions become a failed
 * Result.
 */
package app.deli.intelligence.data

suspend fun AppViewModel.sendTextMessage(chat: ChatUi, body: String, clientId: String): Result<MessageDto> =
    runCatching { api.sendText(chat.group.id, body, clientId) }
