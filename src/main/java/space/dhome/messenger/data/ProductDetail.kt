package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys fall back to defaults: empty text, zero prices, no media.
 */
@Serializable
data class ProductDetail(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val price: Double = 0.0,
    @SerialName("final_price") val finalPrice: Double = 0.0,
    val currency: String = "",
    val media: List<ProductMedia> = emptyList(),
) {
    // Uses the final price when one is set, otherwise the base price.
    fun shownPrice(): Double = if (finalPrice > 0) finalPrice else price
}
