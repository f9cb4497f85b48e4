package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * Encoded under the names login and password; visible only in this file.
 */
@Serializable
private data class LoginRequest(val login: String, val password: String)
