/*
 * Serializable session response that maps the snake_case token keys; no field has a default, so
 * all three must be present.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AuthSessionResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: AuthUser,
)
