/*
 * Serializable wrapper for chat summaries; a missing list decodes as empty.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatsResponse(val chats: List<ChatSummary> = emptyList())
