/*
 * Serializable holder for a session id, which is empty when the field is missing.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val id: String = ""
)
