/*
 * Serializable auth error body; both fields default to null, so either key may be missing.
 */
package sk.galderen.kds.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AuthErrorResponse(
    @SerialName("error_description") val errorDescription: String? = null,
    val msg: String? = null,
)
