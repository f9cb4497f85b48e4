package space.dhome.messenger.ui

/**
 * Visible only inside this file; image may be null when absent.
 */
private data class OpenProduct(
    val base: String,
    val id: String,
    val title: String,
    val image: String?,
    val price: Double,
    val currency: String,
)
