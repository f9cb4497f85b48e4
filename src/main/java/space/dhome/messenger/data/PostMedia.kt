/*
 * Serializable media entry of a post; each absent key decodes as an empty string.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class PostMedia(
    val id: String = "",
    val kind: String = "",
    val url: String = "",
)
