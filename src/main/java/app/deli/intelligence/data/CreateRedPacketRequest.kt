/*
 * Serializable body for creating a red packet, with no defaults, so decoding requires total_micro,
 * count and type.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateRedPacketRequest(
    @SerialName("total_micro") val totalMicro: Long,
    val count: Int,
    val type: String,
)
