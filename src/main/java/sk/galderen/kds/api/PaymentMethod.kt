/*
 * The three accepted payment methods, each serialized by its constant name.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod {
    CARD,
    CASH,
    ONLINE
}
