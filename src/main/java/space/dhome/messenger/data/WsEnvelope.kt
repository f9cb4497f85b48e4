package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * A realtime event; only its type is read.
 */
@Serializable
data class WsEnvelope(val type: String = "")
