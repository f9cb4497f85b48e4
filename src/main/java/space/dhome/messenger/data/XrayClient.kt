/*
 * Serializable client record: any field missing from the JSON decodes as an empty string.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XrayClient(
    val id: String = "",
    val label: String = "",
    val link: String = "",
    @SerialName("access_link") val accessLink: String = "",
) {
    /**
     * A blank link, even whitespace-only, falls back to accessLink.
     */
    fun anyLink(): String = link.ifBlank { accessLink }
}
