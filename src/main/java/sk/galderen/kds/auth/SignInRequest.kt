/*
 * Serializable sign-in request body whose email and password fields keep their property names as
 * serialized keys.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.Serializable

@Serializable
data class SignInRequest(
    val email: String,
    val password: String
)
