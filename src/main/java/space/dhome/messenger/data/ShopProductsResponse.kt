/*
 * Holds the decoded list of shop products.
 */
package space.dhome.messenger.data

import kotlinx.serialization.Serializable

/**
 * A missing products field decodes as an empty list.
 */
@Serializable
data class ShopProductsResponse(val products: List<ShopProduct> = emptyList())
