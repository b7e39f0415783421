package sk.galderen.kds.model

/** Režim, v ktorom je otvorený výber prevádzky. */
enum class StorePickerMode {
    /**
     * Initial is the default mode; Change is the other one.
     */
    Initial,
    Change,
}
