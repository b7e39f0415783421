/*
 * Serializable request body holding a refresh token, written under the serialized key
 * refresh_token instead of the property name.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    @SerialName("refresh_token") val refreshToken: String
)
