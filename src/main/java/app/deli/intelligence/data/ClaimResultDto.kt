package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 领取红包的结果。 */
@Serializable
data class ClaimResultDto(
    @SerialName("red_packet_id") val redPacketId: String = "",
    @SerialName("amount_micro") val amountMicro: Long = 0,
    @SerialName("balance_micro") val balanceMicro: Long = 0,
    @SerialName("remaining_count") val remainingCount: Int = 0,
    val status: String = "",
)
