package app.deli.intelligence.data

/** What the chat knows of a red packet: opened by me, and its last status. */
data class RpMeta(
    val opened: Boolean,
    val status: String?,
)
