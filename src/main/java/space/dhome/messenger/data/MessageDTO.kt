/*
 * Serializable chat message record that maps snake_case JSON keys such as chat_id onto camelCase
 * properties.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class MessageDTO(
    val id: String = "",
    @SerialName("chat_id") val chatId: String = "",
    val seq: Long = 0,
    val text: String = "",
    val author: UserRef = UserRef(),
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val mine: Boolean = false,
)
