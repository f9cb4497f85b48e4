/*
 * Serializable request body holding one required label, with no default.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class XrayIssueRequest(val label: String)
