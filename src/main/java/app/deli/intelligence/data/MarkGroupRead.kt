/*
 * Sends the read position seq for one group, returning any thrown error as a failed Result.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.markGroupRead(groupId: String, seq: Long): Result<Unit> {
    return runCatching {
        api.markRead(groupId, seq)
    }
}
