package app.deli.intelligence.data

/**
 * Any exception from api.redPacket, even cancellation, becomes Result.failure instead.
 */
suspend fun AppViewModel.fetchRedPacket(id: String): Result<RedPacketDto> = runCatching { api.redPacket(id) }
