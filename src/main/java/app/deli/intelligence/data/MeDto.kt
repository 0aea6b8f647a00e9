/*
 * Serializable holder of a user, a role and a wallet; when decoding, only user is required, and
 * missing role or wallet take their defaults.
 */
package app.deli.intelligence.data

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(
    val user: UserDto,
    val role: String = "",
    val wallet: WalletDto = WalletDto(),
)
