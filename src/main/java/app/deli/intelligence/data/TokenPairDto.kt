package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Login / register result: the bearer token and the user it belongs to. */
@Serializable
data class TokenPairDto(
    @SerialName("access_token") val accessToken: String,
    val user: UserDto,
)
