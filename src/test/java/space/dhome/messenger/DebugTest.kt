package space.dhome.messenger
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
class DebugTest : AppTest() {
    @Test fun dbg() {
        start("alice")
        await(str(R.string.tab_feed))
        repeat(30) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        println("TREE " + compose.onRoot().printToString())
    }
}
