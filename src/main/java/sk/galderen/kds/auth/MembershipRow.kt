/*
 * Serializable membership row where storeId is optional and organizationId is required.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.Serializable

@Serializable
data class MembershipRow(
    val storeId: String? = null,
    val organizationId: String,
)
