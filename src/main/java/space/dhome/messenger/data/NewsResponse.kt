/*
 * Decoded JSON list of posts plus a can_create flag, defaulting to no posts and false.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsResponse(
    val posts: List<Post> = emptyList(),
    @SerialName("can_create") val canCreate: Boolean = false,
)
