package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群成员及其群昵称。 */
@Serializable
data class MemberDto(
    @SerialName("user_id") val userId: String,
    val nickname: String = "",
)
