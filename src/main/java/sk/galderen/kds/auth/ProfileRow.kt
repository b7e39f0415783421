/*
 * Serializable profile row whose isSuperAdmin defaults to false when absent.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRow(
    val isSuperAdmin: Boolean = false,
)
