/*
 * Serializable pair of a media type and URL, both decoding to empty strings when absent.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ProductMedia(
    val type: String = "",
    val url: String = ""
)
