/*
 * Serializable list of a store's orders, optionally tagged with one status; a missing status
 * decodes as null.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderListResponse(
    val storeId: String,
    val status: OrderStatus? = null,
    val orders: List<OrderResponse>
)
