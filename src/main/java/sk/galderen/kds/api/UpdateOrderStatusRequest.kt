/*
 * Request body carrying one required status; decoding fails when status is absent, having no
 * default.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrderStatusRequest(
    val status: OrderStatus
)
