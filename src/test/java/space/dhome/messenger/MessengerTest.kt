/*
 * Drives the Chats tab through the UI against the in-process server, checking both the screen and,
 * through a second ApiClient on the same session, the server's own state. The awaited texts come
 * from HomeServer's seed data, such as c1 with Bob, whose last message is "Is the node up?".
 */
package space.dhome.messenger

import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.dhome.messenger.data.ApiClient
import space.dhome.messenger.data.Session

/** The Chats tab: lists, queues, chats, search and live updates. */
class MessengerTest : AppTest() {
    /**
     * A new ApiClient is built for each call, so assertions read what the server holds rather than
     * what the screen shows.
     */
    private fun chats(api: ApiClient = ApiClient(session, context)) = runBlocking { api.chats() }

    @Test
    fun theListShowsTheConversationAndTheQueue() {
        start()
        await("Is the node up?")
        click(str(R.string.msg_queues))
        await("Support")
    }

    @Test
    fun aQueueShowsItsThreads() {
        start()
        click(str(R.string.msg_queues))
        click("Support")
        await(str(R.string.msg_requests_of, "Support"))
        await("Printer offline")
        await("New account")
    }

    @Test
    fun aChatShowsItsMessagesAndIsReadOnceOpened() {
        start()
        click("Bob")
        await("Hi Alice!")
        // Alice has read seq 2 of c1's 3 messages at the start, so its count is 1. It must reach 0
        // once opening the chat marks seq 3 read, and until polls for that.
        until { chats().first { it.id == "c1" }.unreadCount == 0 }
    }

    @Test
    fun sendingShowsTheMessageAndABlankOneIsNotSent() {
        start()
        click("Bob")
        await("Hi Alice!")
        // Sending with the field still empty must post nothing: c1's preview has to stay at its
        // seeded last message.
        click(str(R.string.a_send))
        compose.waitForIdle()
        assertEquals("Is the node up?", chats().first { it.id == "c1" }.preview)
        type(R.string.h_message, "On my way")
        click(str(R.string.a_send))
        await("On my way")
    }

    @Test
    fun aUserFoundBySearchGetsANewConversation() {
        start()
        click(str(R.string.a_search))
        type(R.string.h_search_user, "car")
        click(str(R.string.a_search))
        click("Carol")
        type(R.string.h_message, "Hello Carol")
        click(str(R.string.a_send))
        await("Hello Carol")
        assertEquals("Hello Carol", chats().first { it.label() == "Carol" }.preview)
    }

    @Test
    fun aMessageFromAnotherAccountReloadsTheChatAndNotifies() {
        start()
        click("Bob")
        await("Hi Alice!")
        // Bob's client needs its own stored session. This wrapper prefixes every preferences file
        // with "bob-" and returns itself as the application context, so lookups through the app
        // context still get the prefixed files.
        val bobs = object : ContextWrapper(context) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("bob-$name", mode)
        }
        val bob = ApiClient(Session(bobs), bobs)
        runBlocking { bob.login(server.url, "bob", "bob123"); bob.sendMessage("c1", "Knock knock") }
        await("Knock knock")
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(str(R.string.notif_new_message), notifications.single().extras.getString("android.text"))
    }
}
