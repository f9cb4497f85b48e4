/*
 * Runs ApiClient against an in-process HomeServer under Robolectric, logging in with the password
 * formed as the login plus 123. The tests check what login stores in the Session, token refresh
 * with a retried call, the onUnauthorized callback, realtime delivery to another account's socket,
 * and which requests travel over the client plane. JUnit creates a new instance for each test, so
 * each test gets a fresh server, which stopServer closes.
 */
package space.dhome.messenger

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import homenode.HomeServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.dhome.messenger.data.ApiClient
import space.dhome.messenger.data.Session

/** ApiClient against the server stand-in, as the app joins them (a Session on the app's context). */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = HomeServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The Session and the ApiClient share the application context, as MainActivity pairs them.
     */
    private val session = Session(context)
    private val api = ApiClient(session, context)

    @After fun stopServer() = server.close()

    /**
     * Every test account's password is its login followed by 123.
     */
    private fun login(login: String) = runBlocking { api.login(server.url, login, "${login}123") }

    @Test
    fun loginStoresTheSessionAndAWrongPasswordFails() {
        login("alice")
        assertTrue(session.isBound)
        assertTrue(session.sessionId.isNotBlank())
        assertTrue(session.refreshCookie.startsWith("digithome_refresh_token="))
        assertEquals("node-1", session.nodeId)
        try {
            runBlocking { api.login(server.url, "alice", "nope") }
            fail()
        } catch (e: ApiClient.ApiException) {
            assertEquals(401, e.code)
        }
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() {
        login("alice")
        val expired = session.token
        server.expireTokens()
        // The call still returns all four chats after expiry, and the token differs afterwards,
        // which shows a refresh took place.
        assertEquals(listOf("c1", "q1", "t1", "t2"), runBlocking { api.chats() }.map { it.id })
        assertNotEquals(expired, session.token)
    }

    @Test
    fun aRejectedRefreshCallsOnUnauthorized() {
        login("alice")
        server.expireTokens()
        // An unknown session id makes the refresh fail, so news throws NeedsReauthException and
        // onUnauthorized runs.
        session.sessionId = "unknown"
        var called = false
        api.onUnauthorized = { called = true }
        try {
            runBlocking { api.news() }
            fail()
        } catch (_: ApiClient.NeedsReauthException) {
        }
        assertTrue(called)
    }

    @Test
    fun aMessageReachesTheOtherAccountsChatAndSocket() {
        login("bob")
        val updated = CountDownLatch(1)
        // The socket opened as bob stays open after the session switches to alice, and alice's
        // message must reach it within five seconds.
        val socket = api.connectRealtime { updated.countDown() }
        login("alice")
        runBlocking { api.sendMessage("c1", "ping") }
        assertTrue(updated.await(5, TimeUnit.SECONDS))
        socket.cancel()
        login("bob")
        // Back as bob, the last message in c1 is alice's ping, so it is not marked as bob's own.
        val last = runBlocking { api.messages("c1") }.last()
        assertEquals("ping" to false, last.text to last.mine)
    }

    @Test
    fun theClientPlaneCarriesReadsAndWritesUntilTheNodeEndCloses() {
        login("alice")
        runBlocking { api.tryClientPlane() }
        assertTrue(api.clientPlaneActive())
        runBlocking { api.chats(); api.markRead("c1", 3) }
        // viaTunnel lists the requests that arrived over the client plane.
        assertTrue(server.viaTunnel.containsAll(listOf("GET /api/v1/messenger/nodes/node-1/chats", "POST /api/v1/messenger/nodes/node-1/reads")))
        server.dropClientPlane()
        runBlocking { api.chats() }
        // The check uses a second call, made after one call has already run with the plane
        // dropped; it shows the read mark of 3 persisted and the plane is no longer active.
        assertEquals(0, runBlocking { api.chats() }.first().unreadCount)
        assertFalse(api.clientPlaneActive())
    }
}
