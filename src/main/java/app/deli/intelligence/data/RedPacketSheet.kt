package app.deli.intelligence.data

/** State for the red-packet sheet. */
data class RedPacketSheet(
    val id: String,
    val detail: RedPacketDto? = null,
    val mine: Boolean = false,
    val loading: Boolean = true,
    val claiming: Boolean = false,
    val error: String? = null,
    val justClaimedMicro: Long? = null,
)
