/*
 * Decoded JSON reply holding a chat id and its messages, empty when either field is absent.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    @SerialName("chat_id") val chatId: String = "",
    val messages: List<MessageDTO> = emptyList(),
)
