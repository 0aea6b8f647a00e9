/*
 * Maps each member's userId to nickname for one group; on duplicate userIds, the last nickname
 * wins.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.fetchMemberNicknames(groupId: String): Result<Map<String, String>> {
    return runCatching {
        api.members(groupId).associate { it.userId to it.nickname }
    }
}
