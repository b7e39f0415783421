/*
 * Serializable error body whose two fields are both required when decoding.
 */
package sk.galderen.kds.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
    val message: String,
)
