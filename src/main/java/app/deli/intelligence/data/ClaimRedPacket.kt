/*
 * Claims the sheet's red packet by its id, catching thrown failures into a Result.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.claimRedPacketResult(sheet: RedPacketSheet): Result<ClaimResultDto> {
    return runCatching { api.claimRedPacket(sheet.id) }
}
