/*
 * Carries a decoded state reply listing clients and the public host and port.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to the defaults below rather than failing.
 */
@Serializable
data class XrayStateResponse(
    val clients: List<XrayClient> = emptyList(),
    @SerialName("public_host") val publicHost: String = "",
    @SerialName("public_port") val publicPort: Int = 0,
)
