/*
 * Wraps one ProductDetail for deserialization, falling back to an empty product when the field is
 * missing.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ProductDetailResponse(val product: ProductDetail = ProductDetail())
