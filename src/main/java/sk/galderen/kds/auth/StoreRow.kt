package sk.galderen.kds.auth

import kotlinx.serialization.Serializable

/** A store row: id, name and optional city. */
@Serializable
data class StoreRow(
    val id: String,
    val name: String,
    val city: String? = null,
)
