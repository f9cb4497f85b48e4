package space.dhome.messenger.ui

/**
 * A product opened from the shop; image may be null when absent.
 */
data class OpenProduct(
    val base: String,
    val id: String,
    val title: String,
    val image: String?,
    val price: Double,
    val currency: String,
)
