package app.deli.intelligence.data

import kotlinx.serialization.Serializable

/** 账号。 */
@Serializable
data class UserDto(
    val id: String,
    val email: String = "",
)
