package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 流水记录。 */
@Serializable
data class LedgerEntryDto(
    val id: String,
    val direction: String = "",
    @SerialName("amount_micro") val amountMicro: Long = 0,
    @SerialName("balance_after_micro") val balanceAfterMicro: Long = 0,
    @SerialName("biz_type") val bizType: String = "",
    @SerialName("biz_id") val bizId: String? = null,
    val memo: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
