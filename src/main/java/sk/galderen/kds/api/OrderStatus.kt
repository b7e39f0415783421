/*
 * Order lifecycle states, serialized by constant name, so renaming one changes the wire value.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    PENDING,
    CONFIRMED,
    PREPARING,
    READY,
    COMPLETED,
    CANCELLED,
    REFUNDED
}
