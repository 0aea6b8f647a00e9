/*
 * Returns true only when the me request completes without throwing; the response itself is
 * discarded.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.isMeAvailable(): Boolean {
        return runCatching { api.me() }.isSuccess
    }
