/*
 * Logs in with the email trimmed of surrounding whitespace; the password is passed unchanged.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.loginResult(email: String, password: String): Result<TokenPairDto> {
        return runCatching {
            api.login(email.trim(), password)
        }
    }
