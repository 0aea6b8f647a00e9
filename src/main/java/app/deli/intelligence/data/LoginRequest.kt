/*
 * Serializable pair of an email and a password, encoded as an object with those two fields.
 */
package app.deli.intelligence.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
