package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as empty; blank user with address "a/bob" gives login "bob".
 */
@Serializable
data class UserRef(
    val user: String = "",
    val address: String = "",
    val node: String = "",
) {
    /** Normalized local login: uses `user` field, falls back to the last
     *  path segment of `address` if `user` is blank. */
    fun login(): String = user.ifBlank { address.substringAfterLast('/') }
}
