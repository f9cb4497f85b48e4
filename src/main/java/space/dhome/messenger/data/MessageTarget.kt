/*
 * Serializable message destination where kind must be present when decoding, while address and
 * chat_id default to null.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageTarget(
    val kind: String,
    val address: String? = null,
    @SerialName("chat_id") val chatId: String? = null,
)
