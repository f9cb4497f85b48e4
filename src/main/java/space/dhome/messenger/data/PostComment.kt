/*
 * Serializable post comment; absent keys decode as empty strings, and the created_at key fills
 * createdAt.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostComment(
    val author: String = "",
    val text: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
