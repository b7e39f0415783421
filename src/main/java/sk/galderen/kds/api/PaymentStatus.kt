/*
 * Payment states kept apart from OrderStatus, though both declare a REFUNDED constant.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentStatus {
    UNPAID,
    PROCESSING,
    PAID,
    FAILED,
    REFUNDED
}
