/*
 * Models one chat list entry from snake_case JSON; defaults let absent keys decode, and helpers
 * derive a label and chat type from kind.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSummary(
    val id: String = "",
    val kind: String = "",
    @SerialName("parent_id") val parentId: String = "",
    val title: String = "",
    @SerialName("display_name") val displayName: String = "",
    val preview: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
    val peer: UserRef = UserRef(),
    @SerialName("last_message") val lastMessage: MessageDTO? = null,
) {
    /**
     * A blank display name falls back to title, then to id.
     */
    fun label(): String = displayName.ifBlank { title }.ifBlank { id }

    fun avatarLogin(): String = peer.login()

    val isQueue: Boolean
        get() = kind == "queue"

    val isThread: Boolean
        get() = kind == "queue_thread"

    /**
     * Any kind other than the two above, including empty, counts as a conversation.
     */
    val isConversation: Boolean
        get() = !isQueue && !isThread
}
