package app.deli.intelligence.data

/** Login state: checking the saved token at start, logged out, or logged in as an email. */
sealed interface Session {
    data object Checking : Session
    data object LoggedOut : Session
    data class LoggedIn(val email: String) : Session
}
