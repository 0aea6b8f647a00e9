/*
 * Holds one red packet as read from or written to JSON, mapping snake_case keys onto Kotlin
 * properties; amounts are Long fields and counts are Int.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; any other missing key takes its default,
 * such as "random" type, "active" status, null or an empty claims list.
 */
@Serializable
data class RedPacketDto(
    val id: String,
    @SerialName("group_id") val groupId: String = "",
    @SerialName("sender_id") val senderId: String = "",
    val type: String = "random",
    @SerialName("total_micro") val totalMicro: Long = 0,
    val count: Int = 0,
    @SerialName("remaining_micro") val remainingMicro: Long = 0,
    @SerialName("remaining_count") val remainingCount: Int = 0,
    val status: String = "active",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("claimed_micro") val claimedMicro: Long = 0,
    @SerialName("claimed_count") val claimedCount: Int = 0,
    @SerialName("my_amount_micro") val myAmountMicro: Long? = null,
    @SerialName("best_luck_user_id") val bestLuckUserId: String? = null,
    @SerialName("best_luck_amount_micro") val bestLuckAmountMicro: Long? = null,
    val claims: List<RedPacketClaimDto> = emptyList(),
)
