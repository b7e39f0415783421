package sk.galderen.kds.model

import sk.galderen.kds.api.OrderResponse

/**
 * Hlavný stav aplikácie (single source of truth). Niekoľko sub-stavov môže
 * platiť naraz (napr. `isLoading = true` + existujúce `preparingOrders`).
 */
data class KdsUiState(
    val screen: KdsScreen = KdsScreen.Login,

    // --- Login / store / session data ---
    val email: String = "",
    val password: String = "",
    val storeName: String = "",
    val availableStores: List<StoreOption> = emptyList(),
    val storePickerMode: StorePickerMode = StorePickerMode.Initial,
    val changeStoreDialog: ChangeStoreDialogState? = null,

    // --- Main screen ---
    val accountMenuOpen: Boolean = false,
    val preparingOrders: List<OrderResponse> = emptyList(),
    val readyOrders: List<OrderResponse> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isRealtimeConnected: Boolean = false,

    // --- Shared feedback ---
    val errorMessage: String? = null,
    /** Krátke potvrdenie po úspešnej akcii. */
    val successMessage: String? = null,

    // --- Who is logged in ---
    val staffEmail: String? = null,
)
