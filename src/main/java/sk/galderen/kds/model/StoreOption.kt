package sk.galderen.kds.model

/** One store entry for the picker list. */
data class StoreOption(
    val id: String,
    val name: String,
    val city: String? = null,
) {
    /**
     * A null or blank city shows only the name, e.g. "Centrum · Nitra" versus "Centrum".
     */
    val displayLabel: String
        get() = if (city.isNullOrBlank()) name else "$name · $city"
}
