/*
 * Serializable cloud entry whose missing fields fall back to empty text or zero.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudEntry(
    val path: String = "",
    val name: String = "",
    val kind: String = "",
    val size: Long = 0,
) {
    /**
     * Both "dir" and "directory" mark a folder; any other kind does not.
     */
    val isDir: Boolean get() = kind == "dir" || kind == "directory"
}
