/*
 * Serializable wallet data: an availability flag, balance and frozen amounts as Long values, and a
 * currency code.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the JSON takes the default shown.
 */
@Serializable
data class WalletDto(
    val available: Boolean = false,
    @SerialName("balance_micro") val balanceMicro: Long = 0,
    @SerialName("frozen_micro") val frozenMicro: Long = 0,
    val currency: String = "USDT",
)
