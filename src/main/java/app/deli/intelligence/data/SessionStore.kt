/*
 * Keeps the logged-in session as three string entries in a private preferences file named
 * "session". save writes all three in one edit, and clear removes every entry, so after it all
 * three getters read null.
 */
package app.deli.intelligence.data

import android.app.Application
import android.content.Context

/** The saved session (token, user id, email) in SharedPreferences, so it outlives a restart. */
class SessionStore(application: Application) {
    private val prefs = application.getSharedPreferences("session", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("access_token", null)
    val userId: String? get() = prefs.getString("user_id", null)
    val email: String? get() = prefs.getString("email", null)

    fun save(tokens: TokenPairDto) {
        // apply writes to disk in the background, but reads through the getters see the new values
        // at once.
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("user_id", tokens.user.id)
            .putString("email", tokens.user.email)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
