/*
 * Serializable listing of the entries under one path; missing fields decode as empty.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudListing(
    val path: String = "",
    val entries: List<CloudEntry> = emptyList(),
)
