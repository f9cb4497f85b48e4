package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * One news post; absent JSON keys decode to empty text, no media, no comments and no likes.
 */
@Serializable
data class Post(
    val id: String = "",
    val text: String = "",
    val media: List<PostMedia> = emptyList(),
    val comments: List<PostComment> = emptyList(),
    val likes: Int = 0,
)
