package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── generic list envelope ───────────────────────────────────────────

@Serializable
data class PageDto<T>(
    val items: List<T> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
