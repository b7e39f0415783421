package sk.galderen.kds.api

import kotlinx.serialization.Serializable

/**
 * How the customer gets the order. Constants serialize by their names, like the other enums here.
 */
@Serializable
enum class OrderType {
    /**
     * Renaming a constant also changes its JSON value, e.g. "TAKEAWAY".
     */
    DINE_IN,
    TAKEAWAY,
    DELIVERY
}
