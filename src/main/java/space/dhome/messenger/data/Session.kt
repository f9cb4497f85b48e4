/*
 * Stores a server address, token, login, node and session ids, refresh cookie and language as
 * strings in the private "dhome" SharedPreferences file; each reads back empty when absent.
 * Setters use apply(), which updates memory at once and writes to disk later.
 */
package space.dhome.messenger.data

import android.content.Context
import android.content.SharedPreferences

class Session(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("dhome", Context.MODE_PRIVATE)
    /**
     * The value is stored already normalized, so reads return the cleaned form rather than the raw
     * input.
     */
    var server: String
        get() = prefs.getString("server", "") ?: ""
        set(v) { prefs.edit().putString("server", normalizeServer(v)).apply() }
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) { prefs.edit().putString("token", v).apply() }
    var login: String
        get() = prefs.getString("login", "") ?: ""
        set(v) { prefs.edit().putString("login", v).apply() }
    var nodeId: String
        get() = prefs.getString("node_id", "") ?: ""
        set(v) { prefs.edit().putString("node_id", v).apply() }
    var sessionId: String
        get() = prefs.getString("session_id", "") ?: ""
        set(v) { prefs.edit().putString("session_id", v).apply() }
    var refreshCookie: String
        get() = prefs.getString("refresh_cookie", "") ?: ""
        set(v) { prefs.edit().putString("refresh_cookie", v).apply() }
    var lang: String
        get() = prefs.getString("lang", "") ?: ""
        set(v) { prefs.edit().putString("lang", v).apply() }
    /**
     * This needs both server and token, so clear() turns it false while keeping the server.
     */
    val isBound: Boolean get() = server.isNotBlank() && token.isNotBlank()

    fun clear() { prefs.edit().remove("token").apply() }

    companion object {
        fun normalizeServer(raw: String): String {
            val s = raw.trim().trimEnd('/')
            return if (s.isEmpty() || s.startsWith("http://") || s.startsWith("https://")) s
            else "https://$s"
        }
    }
}
