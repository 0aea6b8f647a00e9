/*
 * Serializable registration body; no field has a default, so each is required, and inviteCode uses
 * the invite_code JSON key.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerialName("invite_code") val inviteCode: String,
)
