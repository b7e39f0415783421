/*
 * Holds one order as it is serialized or deserialized, with its money totals and timestamps kept
 * as strings and its line items as a nested list.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

/**
 * Properties with a null default may be missing from the input; every other property must be
 * present, or kotlinx.serialization fails the decode.
 */
@Serializable
data class OrderResponse(
    val id: String,
    val orderNumber: Int,
    val storeId: String,
    val type: OrderType,
    val status: OrderStatus,
    val paymentStatus: PaymentStatus,
    val paymentMethod: PaymentMethod? = null,
    val subtotal: String,
    val taxTotal: String,
    val discountTotal: String,
    val deliveryFee: String,
    val total: String,
    val currency: String,
    val customerName: String? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val note: String? = null,
    val tableNumber: String? = null,
    val deliveryAddress: String? = null,
    val placedAt: String,
    val confirmedAt: String? = null,
    val preparingAt: String? = null,
    val readyAt: String? = null,
    val preparingByName: String? = null,
    val items: List<OrderItemResponse>,
)
