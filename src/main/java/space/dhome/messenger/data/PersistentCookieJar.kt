/*
 * Keeps OkHttp cookies across app launches in shared preferences as one string set per host, each
 * entry a name and value joined by a tab. saveFromResponse merges incoming cookies into that
 * host's set, loadForRequest turns the set back into cookies, and clear wipes all hosts.
 */
package space.dhome.messenger.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Cookie сохраняем по хосту между запусками приложения. */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("dhome_cookies", Context.MODE_PRIVATE)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val current = load(host).toMutableMap()
        // A blank value deletes the stored name, and otherwise the newest value replaces the old
        // one.
        cookies.forEach { c ->
            if (c.value.isBlank()) current.remove(c.name) else current[c.name] = c.value
        }
        prefs.edit().putStringSet(host, current.map { "${it.key}\t${it.value}" }.toSet()).apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        // Only name and value are kept, so each cookie is rebuilt for the exact host at path "/".
        return load(host).map { (name, value) ->
            Cookie.Builder().name(name).value(value).domain(host).path("/").build()
        }
    }

    private fun load(host: String): Map<String, String> =
        (prefs.getStringSet(host, emptySet()) ?: emptySet()).mapNotNull { s ->
            val i = s.indexOf('\t')
            // Splits at the first tab, so "sid", tab, "ab" gives sid=ab, and an entry with no tab
            // or a leading tab is dropped.
            if (i > 0) s.substring(0, i) to s.substring(i + 1) else null
        }.toMap()

    fun clear() = prefs.edit().clear().apply()
}
