/*
 * Opens the Feed, Shop and Cloud tabs and waits for texts taken from the server's seed data. It
 * then stops the server to see the Shop tab's error text.
 */
package space.dhome.messenger

import org.junit.Test

/** The Feed, Shop and Cloud tabs. */
class TabsTest : AppTest() {
    @Test
    fun theFeedShowsThePostsAndALikeRaisesTheCount() {
        start()
        click(str(R.string.tab_feed))
        await("Welcome to your home node")
        await(str(R.string.feed_comments, 2))
        // Clicks p1's like count, which starts at 0. The server keeps likers in a set, so one like
        // makes it " 1".
        click(" 0")
        await(" 1")
    }

    @Test
    fun aProductOpensItsDetail() {
        start()
        click(str(R.string.tab_shop))
        await("39.00 USD")
        click("Home router")
        await("A quiet router for the node")
        click(str(R.string.a_back))
        await("Storage box")
    }

    @Test
    fun theCloudOpensAFolderAndComesBackUp() {
        start()
        click(str(R.string.tab_cloud))
        click("docs/")
        await("plan.txt")
        click("/")
        await("readme.txt")
    }

    @Test
    fun aStoppedServerShowsTheError() {
        start()
        await("Bob")
        server.close()
        click(str(R.string.tab_shop))
        await(str(R.string.e_shop))
    }
}
