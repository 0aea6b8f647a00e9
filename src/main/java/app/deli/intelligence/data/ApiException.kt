/*
 * Carries an API error code and HTTP status; being an IOException, any handler catching
 * IOException also catches it.
 */
package app.deli.intelligence.data

import java.io.IOException

class ApiException(
    val code: String,
    message: String,
    val httpStatus: Int,
) : IOException(message)
