/*
 * Serializable wallet summary: balance and frozen amounts as Long values, a currency code and a
 * status string.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case JSON keys map onto the camelCase amount properties.
 */
@Serializable
data class WalletSummaryDto(
    @SerialName("balance_micro") val balanceMicro: Long = 0,
    @SerialName("frozen_micro") val frozenMicro: Long = 0,
    val currency: String = "USDT",
    val status: String = "",
)
