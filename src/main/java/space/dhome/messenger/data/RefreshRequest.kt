/*
 * Serializable body with one session_id field, which decodes to an empty string when missing.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("session_id") val sessionId: String = ""
)
