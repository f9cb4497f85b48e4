package space.dhome.messenger

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import homenode.HomeServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import space.dhome.messenger.data.ApiClient
import space.dhome.messenger.data.Session

/** MainActivity against the server stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server = HomeServer()
    val context: Context = ApplicationProvider.getApplicationContext()
    val session = Session(context)
    lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stopServer() = server.close()

    /** Binds the app's session as [login] through ApiClient.login. */
    fun logIn(login: String) = runBlocking { ApiClient(session, context).login(server.url, login, "${login}123") }

    /** Binds as [login] (null: not at all), then starts the app. */
    fun start(login: String? = "alice") {
        if (login != null) logIn(login)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.autoAdvance = false
    }

    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * Waits until [condition] holds, running the main looper and stepping the clock. Compose's global
     * snapshot manager, which sends the main thread's state writes on, stops here after a class's
     * first test (Robolectric resets the main looper under it), so the wait does its work.
     */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    /** Waits until [text] shows (a part of a node's text, not a field's value, or a content description). */
    fun await(text: String, present: Boolean = true) = until {
        val shows = SemanticsMatcher("shows $text") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }
        (compose.onAllNodes(shows).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()) == present
    }

    /** Clicks the first clickable node with [text] as its text or content description. */
    fun click(text: String) {
        await(text)
        compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onFirst().performClick()
    }

    fun type(label: Int, text: String) = await(str(label)).let { compose.onNode(hasText(str(label)) and hasSetTextAction()).performTextInput(text) }
}
