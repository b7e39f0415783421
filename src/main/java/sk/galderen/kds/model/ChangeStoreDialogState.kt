/*
 * Holds the store-change dialog's shown store name and typed confirmation.
 */
package sk.galderen.kds.model

data class ChangeStoreDialogState(
    val currentStoreName: String,
    val confirmText: String = "",
)
