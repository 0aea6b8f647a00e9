/*
 * Loads members keyed by userId, where the last of any duplicate ids wins, then messages; either
 * call throwing fails the whole Result.
 */
package app.deli.intelligence.data

suspend fun AppViewModel.fetchGroupMembersAndMessages(groupId: String): Result<Pair<Map<String, MemberDto>, List<MessageDto>>> =
    runCatching { api.members(groupId).associateBy { it.userId } to api.messages(groupId) }
