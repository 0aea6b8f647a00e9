package app.deli.intelligence.data

/** 群组列表项。 */
data class GroupUi(
    val id: String,
    val name: String,
    val notice: String,
    val members: Int,
    /** 未读数。 */
    val unread: Int,
    val frozen: Boolean,
    val avatarUrl: String?,
)
