package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a result missing any key still decodes.
 */
@Serializable
data class SearchResult(
    val kind: String = "",
    val title: String = "",
    val description: String = "",
    val address: String = "",
    val peer: UserRef = UserRef(),
    val chat: String = "",
) {
    // Falls back to the last path segment of the address when the peer has no login.
    fun login(): String = peer.login().ifBlank { address.substringAfterLast('/') }
}
