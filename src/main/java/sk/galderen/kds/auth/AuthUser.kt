/*
 * Serializable user with a required id; email defaults to null when absent.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String,
    val email: String? = null,
)
