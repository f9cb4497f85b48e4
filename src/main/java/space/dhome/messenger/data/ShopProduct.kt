/*
 * Shop product decoded by kotlinx.serialization; every field has a default, and two snake_case
 * keys map to camelCase.
 */
package space.dhome.messenger.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopProduct(
    val id: String = "",
    val title: String = "",
    val name: String = "",
    val price: Double = 0.0,
    @SerialName("final_price") val finalPrice: Double = 0.0,
    val currency: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String = ""
) {
    fun label(): String = title.ifBlank { name }.ifBlank { id }
    /**
     * A zero or negative final price falls back to the base price.
     */
    fun shownPrice(): Double = if (finalPrice > 0) finalPrice else price
}
