package app.deli.intelligence.data

import kotlinx.coroutines.delay

/** Reconnects the socket after a short pause and resubscribes to every listed group. */
    internal suspend fun AppViewModel.connectSocketAfterDelay() {
        // Waits three seconds before connecting.
        delay(3_000)
        connectSocket()
        // Subscribes one group per call; a null socket ends the whole function, skipping the
        // remaining groups.
        _list.value.groups.forEach { g ->
            api.subscribe(socket ?: return, listOf(g.id))
        }
    }
