/*
 * Fetches the group list, returning any thrown error as a failed Result.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.loadGroupsResult(): Result<List<GroupDto>> {
        return runCatching { api.groups() }
    }
