/*
 * Checks under Robolectric that each R.string field holds the id of the resource with the same
 * entry name, and that R.style.Theme_App resolves to Theme.App.
 */
package space.dhome.messenger

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyPinnedIdNamesItsOwnResource() {
        val res = RuntimeEnvironment.getApplication().resources
        for (f in R.string::class.java.fields) assertEquals(f.name, res.getResourceEntryName(f.getInt(null)))
        assertEquals("Theme.App", res.getResourceEntryName(R.style.Theme_App))
    }
}
