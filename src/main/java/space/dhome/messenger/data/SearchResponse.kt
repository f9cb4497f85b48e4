package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode as empty lists, never null.
 */
@Serializable
data class SearchResponse(
    val users: List<SearchResult> = emptyList(),
    val groups: List<SearchResult> = emptyList(),
    val queues: List<SearchResult> = emptyList(),
    val results: List<SearchResult> = emptyList()
)
