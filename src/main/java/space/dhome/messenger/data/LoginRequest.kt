package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * Encoded under the names login and password.
 */
@Serializable
data class LoginRequest(val login: String, val password: String)
