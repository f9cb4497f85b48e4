/*
 * Serializable payload for sending message text, tagged with a client message id, with an optional
 * chat id and target.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two fields serialize under snake_case names; chatId and target default to null when omitted.
 */
@Serializable
data class SendMessageRequest(
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("chat_id") val chatId: String? = null,
    val target: MessageTarget? = null,
    val text: String,
)
