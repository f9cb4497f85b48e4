/*
 * Decoded login reply, where absent fields default to an empty token and a default session.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token is read from the serialized key access_token.
 */
@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String = "",
    val session: SessionInfo = SessionInfo(),
)
