/*
 * Builds the Session and ApiClient when the activity is created and hands them to the Compose App,
 * together with a bound flag held in Compose state. attachBaseContext runs before onCreate, so it
 * reads the language from a Session of its own. Choosing a language stores it in the session and
 * recreates the activity, so attachBaseContext applies the new locale.
 */
package space.dhome.messenger

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import space.dhome.messenger.data.ApiClient
import space.dhome.messenger.data.Session
import space.dhome.messenger.ui.App

class MainActivity : ComponentActivity() {
    lateinit var session: Session
    lateinit var api: ApiClient
    /**
     * Compose state, so writing it swaps the bind screen and the main screen; onCreate seeds it
     * from session.isBound.
     */
    private val bound = mutableStateOf(false)

    /** Applies the language kept in Session.lang (the system's when blank). */
    override fun attachBaseContext(base: Context) {
        // The session field is not set yet at this point, so a Session is built on the base
        // context.
        val lang = Session(base).lang
        // Copies the configuration and changes only the locale; a blank lang keeps the system
        // locale.
        val config = Configuration(base.resources.configuration).apply { if (lang.isNotBlank()) setLocale(Locale(lang)) }
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = Session(this)
        api = ApiClient(session, this)
        bound.value = session.isBound
        // A dead session (refresh rejected) returns to the bind screen.
        api.onUnauthorized = { session.clear(); bound.value = false }
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // Posting to the decor view defers recreate until the current click handling has returned.
        setContent { App(session, api, bound, onLanguage = { session.lang = it; window.decorView.post(::recreate) }) }
    }
}
