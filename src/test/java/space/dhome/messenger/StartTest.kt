package space.dhome.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Start, bind, session and settings. Also the app's start (README): with -Ddhome.server=URL,
 * bindingShowsTheTabs binds to that server instead of the in-process one and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    private fun bind(server: String, login: String, password: String) {
        start(null)
        await(str(R.string.bind_title))
        type(R.string.h_server, server)
        type(R.string.h_login, login)
        type(R.string.h_password, password)
        click(str(R.string.bind_btn))
    }

    @Test
    fun bindingShowsTheTabs() {
        bind(System.getProperty("dhome.server") ?: server.url, System.getProperty("dhome.login", "alice"), System.getProperty("dhome.password", "alice123"))
        for (tab in listOf(R.string.tab_chats, R.string.tab_feed, R.string.tab_shop, R.string.tab_cloud, R.string.tab_settings)) await(str(tab))
        assertTrue(session.isBound)
        // The in-process server's alice has a conversation with Bob; another server's lists take their time.
        if (System.getProperty("dhome.server") == null) await("Bob") else repeat(50) { Thread.sleep(100); await("") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun anEmptyFieldOrAWrongPasswordFails() {
        bind(server.url, "alice", "")
        await("${str(R.string.bind_fail)}: ${str(R.string.h_password)}")
        type(R.string.h_password, "wrong")
        click(str(R.string.bind_btn))
        await("${str(R.string.bind_fail)}: invalid login or password")
        assertTrue(!session.isBound)
    }

    @Test
    fun spanishSwitchesTheTexts() {
        start()
        click(str(R.string.tab_settings))
        click(str(R.string.lang_es))
        await("Ajustes")
        await("Idioma")
        assertEquals("es", session.lang)
    }

    @Test
    fun logoutReturnsToTheBindScreen() {
        start()
        click(str(R.string.tab_settings))
        click(str(R.string.a_logout))
        await(str(R.string.bind_title))
        assertTrue(!session.isBound)
    }

    @Test
    fun aRejectedRefreshReturnsToTheBindScreen() {
        // Bound, but the token has run out and the server knows no such session: the app's first
        // calls refresh in vain.
        logIn("alice")
        server.expireTokens()
        session.sessionId = "unknown"
        start(null)
        await(str(R.string.bind_title))
        assertTrue(!session.isBound)
    }
}
