/*
 * Registers an account, trimming email and invite code but passing the password unchanged.
 */
package app.deli.intelligence.data

suspend fun AppViewModel.registerAccount(email: String, password: String, inviteCode: String): Result<TokenPairDto> =
    runCatching { api.register(email.trim(), password, inviteCode.trim()) }
