/*
 * Models one order line for kotlinx.serialization, keeping prices as strings and nesting its
 * chosen options.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads omit the optional fields.
 */
@Serializable
data class OrderItemResponse(
    val id: String,
    val menuItemId: String? = null,
    val productId: String? = null,
    val nameSnapshot: String,
    val unitPrice: String,
    val quantity: Int,
    val lineTotal: String,
    val note: String? = null,
    val choices: List<OrderItemChoiceResponse> = emptyList(),
)
