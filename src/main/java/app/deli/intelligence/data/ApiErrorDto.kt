/*
 * Describes an API error body; any key missing from the JSON decodes to an empty string or null
 * detail.
 */
package app.deli.intelligence.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorDto(
    val code: String = "",
    val message: String = "",
    val detail: JsonElement? = null,
)
