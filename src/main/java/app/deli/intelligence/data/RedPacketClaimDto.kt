/*
 * Serializable record of one red-packet claim; snake_case JSON keys map to its properties, and
 * absent keys decode to their defaults.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedPacketClaimDto(
    @SerialName("user_id") val userId: String = "",
    val nickname: String? = null,
    @SerialName("amount_micro") val amountMicro: Long = 0,
    @SerialName("claimed_at") val claimedAt: String? = null,
)
