package app.deli.intelligence.data

import kotlinx.serialization.Serializable

/** Sender embedded in a message. */
@Serializable
data class SenderDto(
    val nickname: String? = null,
)
