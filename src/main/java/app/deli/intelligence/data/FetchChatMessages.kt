/*
 * Loads the chat group's messages, wrapping any thrown exception in a failed Result.
 */
package app.deli.intelligence.data

suspend fun AppViewModel.fetchChatMessages(chat: ChatUi): Result<List<MessageDto>> =
    runCatching { api.messages(chat.group.id) }
