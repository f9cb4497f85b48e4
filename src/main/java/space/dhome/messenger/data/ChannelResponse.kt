package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The node that serves the messenger; a missing node_id decodes to an empty string.
 */
@Serializable
data class ChannelResponse(@SerialName("node_id") val nodeId: String = "")
