/*
 * Loads red packet details by id, taken from a sheet or passed directly, with thrown failures
 * caught into a Result.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.fetchRedPacket(sheet: RedPacketSheet): Result<RedPacketDto> {
    return runCatching { api.redPacket(sheet.id) }
}

suspend fun AppViewModel.fetchRedPacket(id: String): Result<RedPacketDto> = runCatching { api.redPacket(id) }
