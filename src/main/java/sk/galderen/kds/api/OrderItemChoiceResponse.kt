/*
 * Serializable data for one chosen option of an order item; a missing groupId decodes as null.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemChoiceResponse(
    val id: String,
    val groupId: String? = null,
    val groupLabel: String,
    val nameSnapshot: String,
)
