/*
 * Fetches one group by id; any thrown exception becomes a failed Result.
 */
package app.deli.intelligence.data

suspend fun AppViewModel.fetchGroup(groupId: String): Result<GroupDto> = runCatching { api.group(groupId) }
