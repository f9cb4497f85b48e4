/*
 * Serializable body pairing a chat with a sequence number under snake_case keys; neither field has
 * a default, so decoding needs both.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadRequest(
    @SerialName("chat_id") val chatId: String,
    @SerialName("up_to_seq") val upToSeq: Long
)
