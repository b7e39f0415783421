/*
 * Runs a kitchen display board: it keeps the whole screen state in one StateFlow and moves the
 * user from login, through choosing a store, to a live board of preparing and ready orders. The UI
 * calls the public methods, which update that state. Background coroutines reload orders from
 * three triggers: realtime events, a fixed polling loop and a manual refresh. All of these reloads
 * end in refreshOrders. Order advances appear at once and are tracked in pendingStatusOverrides,
 * which each reload merges with server data. Network work first passes resolveAccessToken, and an
 * expired session stops every loop and returns to login.
 */
package sk.galderen.kds.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.api.toKdsErrorMessage
import sk.galderen.kds.auth.AccessTokenResult
import sk.galderen.kds.auth.JwtUtils
import sk.galderen.kds.auth.StaffSessionManager
import sk.galderen.kds.auth.StaffStoreClient
import sk.galderen.kds.auth.SupabaseAuthClient
import sk.galderen.kds.config.KdsConfig
import sk.galderen.kds.model.ChangeStoreDialogState
import sk.galderen.kds.model.KdsScreen
import sk.galderen.kds.model.KdsUiState
import sk.galderen.kds.model.StoreOption
import sk.galderen.kds.model.StorePickerMode
import sk.galderen.kds.model.isKitchenAtLeast
import sk.galderen.kds.realtime.SupabaseOrdersRealtime
import sk.galderen.kds.sound.playNewOrderSound

/**
 * config holds both the connection settings and the persisted session and per-user store choice;
 * the loops read storeId and accessToken from it on each pass, so changing config changes what
 * they fetch.
 */
class KdsViewModel(
    private val config: KdsConfig,
) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope and its siblings, so
     * one failed refresh leaves polling and realtime running; coroutines launched here run on the
     * main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val sessionManager = StaffSessionManager(config)

    private val _state = MutableStateFlow(KdsUiState())
    val state: StateFlow<KdsUiState> = _state.asStateFlow()
    /**
     * Ids in the preparing column after the last successful refresh; the next refresh compares
     * against them to find new orders, e.g. known {a, b} and new {b, c} gives fresh {c} and a
     * sound.
     */
    private var knownPreparingIds: Set<String> = emptySet()
    /**
     * Stays false until the first successful refresh after login, store change or expiry, so that
     * first load never plays the sound even when the caller asks for it.
     */
    private var initialLoadDone = false
    /**
     * Each job field holds at most one running loop, because every start function cancels the
     * previous job before launching a new one.
     */
    private var pollJob: Job? = null
    private var realtimeJob: Job? = null
    private var refreshJob: Job? = null
    private var tokenRefreshJob: Job? = null
    /**
     * Set when a refresh is requested while one is already running; the running loop then does one
     * more pass instead of a second refresh starting in parallel.
     */
    private var refreshPending: Boolean = false

    /**
     * Status change shown locally before the server confirms it. It is dropped once the server
     * reports at least the target status.
     */
    private data class PendingStatusOverride(
        val order: OrderResponse,
        val targetStatus: OrderStatus,
    )

    /**
     * Keyed by order id; entries leave on the server's reply, on a failed update, when a merge
     * sees the server caught up, and in bulk on logout, store change or expiry.
     */
    private val pendingStatusOverrides = linkedMapOf<String, PendingStatusOverride>()

    init {
        /**
         * The saved store must be restored before resolveScreen, which picks the screen from
         * config.storeId.
         */
        config.userId?.let { config.restoreActiveStoreForUser(it) }
        val initialScreen = resolveScreen()
        _state.update {
            it.copy(
                screen = initialScreen,
                email = config.staffEmail.orEmpty(),
                storeName = config.userId?.let { config.getSavedStoreName(it) }.orEmpty(),
                storePickerMode = if (config.storeId == null) StorePickerMode.Initial else it.storePickerMode,
                staffEmail = config.staffEmail,
            )
        }
        /**
         * Without a stored session no network work starts and the screen stays on Login.
         */
        if (config.hasSession()) {
            scope.launch {
                // A refused session has already gone back to login, so nothing else starts. An
                // unreachable server keeps the session: the board's loops still start and polling
                // retries.
                if (!resolveAccessToken() && !config.hasSession()) {
                    return@launch
                }
                // Only SelectStore and Board need startup work; Login has none.
                when (initialScreen) {
                    KdsScreen.SelectStore -> loadAvailableStores()
                    KdsScreen.Board -> {
                        ensureStoreDisplayName()
                        // No sound here in any case, since initialLoadDone is still false;
                        // realtime, the token loop and polling start only after this first load
                        // returns.
                        refreshOrders(playSoundForNew = false)
                        startRealtime()
                        startTokenRefreshLoop()
                        startPolling()
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Clearing errorMessage on each keystroke hides a stale login error as soon as the user edits.
     */
    fun updateEmail(value: String) = _state.update { it.copy(email = value, errorMessage = null) }

    fun updatePassword(value: String) = _state.update { it.copy(password = value, errorMessage = null) }

    fun openAccountMenu() = _state.update { it.copy(accountMenuOpen = true) }

    fun closeAccountMenu() = _state.update { it.copy(accountMenuOpen = false) }

    fun login() {
        // The state is read before launching, so the credentials are those present when login was
        // called.
        val s = _state.value
        scope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                // A new auth client per attempt, closed in finally whether signIn returns or
                // throws; runCatching then routes the exception to onFailure.
                val auth = SupabaseAuthClient(config.supabaseUrl, config.supabaseAnonKey)
                try {
                    auth.signIn(s.email.trim(), s.password)
                } finally {
                    auth.close()
                }
            }.onSuccess { session ->
                config.persistSession(session)
                config.restoreActiveStoreForUser(session.userId)
                _state.update {
                    it.copy(
                        storeName = config.getSavedStoreName(session.userId).orEmpty(),
                        isLoading = false,
                        successMessage = "Prihlásený ako ${session.email}",
                        staffEmail = session.email,
                    )
                }
                // Runs with the current picker mode; in Initial mode a saved store that is still
                // accessible goes straight to the board.
                loadAvailableStores()
            }.onFailure { error ->
                _state.update { it.copy(isLoading = false, errorMessage = error.message ?: "Prihlásenie zlyhalo") }
            }
        }
    }

    /**
     * Stops every background loop before clearing the session.
     */
    fun logout() {
        stopRealtime()
        stopPolling()
        stopTokenRefreshLoop()
        config.clearSession()
        initialLoadDone = false
        knownPreparingIds = emptySet()
        pendingStatusOverrides.clear()
        // State is rebuilt from defaults and keeps only the email, dropping the password, store,
        // orders and messages.
        _state.update { KdsUiState(screen = KdsScreen.Login, email = it.email) }
    }

    /**
     * The default mode is read from the state at call time.
     */
    fun loadAvailableStores(mode: StorePickerMode = _state.value.storePickerMode) {
        val userId = config.userId
        if (!sessionManager.hasSession() || userId == null) {
            _state.update { it.copy(screen = KdsScreen.Login, errorMessage = "Najprv sa prihláste") }
            return
        }

        scope.launch {
            // resolveAccessToken has already set an error or moved to login, so only the loading
            // flag is cleared here.
            if (!resolveAccessToken()) {
                _state.update { it.copy(isLoading = false) }
                return@launch
            }
            val token = config.accessToken ?: run {
                _state.update { it.copy(isLoading = false) }
                return@launch
            }

            _state.update {
                it.copy(
                    screen = KdsScreen.SelectStore,
                    storePickerMode = mode,
                    isLoading = true,
                    errorMessage = null,
                )
            }

            // The client is closed in both the success and failure branches.
            val client = StaffStoreClient(config.supabaseUrl, config.supabaseAnonKey, token, userId)
            runCatching { client.listAccessibleStores() }
                .onSuccess { stores ->
                    client.close()
                    // With no accessible store the picker stays open, showing an empty list and an
                    // error.
                    if (stores.isEmpty()) {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                availableStores = emptyList(),
                                errorMessage = "Nemáte prístup k žiadnej predajni",
                            )
                        }
                        return@launch
                    }

                    val savedStoreId = config.getSavedStoreId(userId)
                    val savedStore = savedStoreId?.let { id -> stores.find { it.id == id } }
                    // Only Initial mode jumps to a saved store automatically; Change mode always
                    // shows the list.
                    if (savedStore != null && mode == StorePickerMode.Initial) {
                        applySelectedStore(savedStore.id, stores)
                        return@launch
                    }

                    // A saved id that is no longer in the accessible list is forgotten, so the
                    // next Initial load does not look for it again.
                    if (savedStoreId != null && savedStore == null && mode == StorePickerMode.Initial) {
                        config.clearSavedStoreForUser(userId)
                    }

                    _state.update {
                        it.copy(
                            storePickerMode = mode,
                            availableStores = stores,
                            isLoading = false,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { error ->
                    client.close()
                    _state.update {
                        it.copy(isLoading = false, errorMessage = error.message ?: "Predajne sa nepodarilo načítať")
                    }
                }
        }
    }

    /**
     * Ids not in the list currently shown are ignored.
     */
    fun selectStore(storeId: String) {
        val userId = config.userId ?: return
        val stores = _state.value.availableStores
        val selected = stores.find { it.id == storeId } ?: return
        config.saveStoreForUser(userId, selected.id, selected.name)
        applySelectedStore(selected.id, stores)
    }

    /**
     * Closes the account menu and opens the confirmation dialog; a blank store name shows a fixed
     * placeholder.
     */
    fun requestChangeStore() {
        closeAccountMenu()
        _state.update {
            it.copy(
                changeStoreDialog = ChangeStoreDialogState(
                    currentStoreName = it.storeName.ifBlank { "Neznáma predajňa" },
                ),
            )
        }
    }

    /**
     * Updates the typed text only while the dialog is open; with no dialog the state stays null.
     */
    fun updateChangeStoreConfirmText(value: String) {
        _state.update {
            it.copy(changeStoreDialog = it.changeStoreDialog?.copy(confirmText = value))
        }
    }

    fun cancelChangeStore() = _state.update { it.copy(changeStoreDialog = null) }

    fun confirmChangeStore() {
        val dialog = _state.value.changeStoreDialog ?: return
        // The trimmed text must equal the constant exactly, with case counted; otherwise the
        // dialog stays open and nothing changes.
        if (dialog.confirmText.trim() != KdsConfig.CHANGE_STORE_CONFIRM_WORD) return

        val userId = config.userId ?: return
        // stopRealtime also stops polling and the token loop, since the board is being left.
        stopRealtime()
        initialLoadDone = false
        knownPreparingIds = emptySet()
        pendingStatusOverrides.clear()
        // Clearing the saved store keeps a later Initial load from sending the user back to the
        // old store.
        config.clearSavedStoreForUser(userId)

        _state.update {
            it.copy(
                changeStoreDialog = null,
                storeName = "",
                preparingOrders = emptyList(),
                readyOrders = emptyList(),
            )
        }
        loadAvailableStores(StorePickerMode.Change)
    }

    /**
     * Launched directly, not through requestOrdersRefresh, so it can overlap a realtime or polling
     * refresh, and it never plays the sound.
     */
    fun refreshOrdersManual() {
        scope.launch { refreshOrders(playSoundForNew = false) }
    }

    /**
     * Moves an order forward one step, e.g. PREPARING to READY; orders in any other status are
     * left as they are.
     */
    fun advanceOrder(order: OrderResponse) {
        val target = when (order.status) {
            OrderStatus.CONFIRMED -> OrderStatus.PREPARING
            OrderStatus.PREPARING -> OrderStatus.READY
            OrderStatus.READY -> OrderStatus.COMPLETED
            else -> return
        }

        // The local change is applied before the network call, so the board reacts at once.
        applyOptimisticAdvance(order, target)

        scope.launch {
            sessionManager.withOrderApi { api -> advanceOrderUpdate(api, order, target) }
                .onSuccess { server ->
                    pendingStatusOverrides.remove(order.id)
                    reconcileServerOrder(server)
                }
                .onFailure { error ->
                    pendingStatusOverrides.remove(order.id)
                    // The reload puts the order back where the server has it, and only then is the
                    // error shown; handleApiError may instead end the session.
                    refreshOrders(playSoundForNew = false)
                    handleApiError(error, "Aktualizácia zlyhala")
                }
        }
    }

    /**
     * Puts the server's copy of one order into the column its status selects and removes it from
     * the other column, e.g. a READY reply leaves preparing and is added to ready.
     */
    private fun reconcileServerOrder(server: OrderResponse) {
        _state.update { s ->
            when (server.status) {
                // Confirmed and preparing orders share the preparing column.
                OrderStatus.CONFIRMED, OrderStatus.PREPARING ->
                    s.copy(
                        preparingOrders = (s.preparingOrders.filterNot { it.id == server.id } + server)
                            .sortedWith(reconcilePreparingSortRef),
                        readyOrders = s.readyOrders.filterNot { it.id == server.id },
                    )
                OrderStatus.READY ->
                    s.copy(
                        preparingOrders = s.preparingOrders.filterNot { it.id == server.id },
                        readyOrders = (listOf(server) + s.readyOrders.filterNot { it.id == server.id })
                            .sortedWith(reconcileReadyOrder),
                    )
                // Completed orders leave the board entirely.
                OrderStatus.COMPLETED ->
                    s.copy(
                        preparingOrders = s.preparingOrders.filterNot { it.id == server.id },
                        readyOrders = s.readyOrders.filterNot { it.id == server.id },
                    )
                else -> s
            }
        }
    }

    private fun applyOptimisticAdvance(order: OrderResponse, target: OrderStatus) {
        // The current instant as an ISO-8601 string, used as a local timestamp until the server's
        // own value replaces it.
        val nowIso = Clock.System.now().toString()
        val optimisticOrder = when (target) {
            OrderStatus.PREPARING -> order.copy(status = OrderStatus.PREPARING, preparingAt = nowIso)
            OrderStatus.READY -> order.copy(status = OrderStatus.READY, readyAt = nowIso)
            OrderStatus.COMPLETED -> order.copy(status = OrderStatus.COMPLETED)
            else -> order.copy(status = target)
        }

        // Replaces any earlier override for the same order.
        pendingStatusOverrides[order.id] = PendingStatusOverride(optimisticOrder, target)

        _state.update { s ->
            when (target) {
                // The confirmed order is replaced in place in the preparing column; if it is not
                // there, map leaves the list unchanged.
                OrderStatus.PREPARING ->
                    s.copy(
                        preparingOrders = (s.preparingOrders.map { if (it.id == order.id) optimisticOrder else it })
                            .sortedWith(applyOptimisticAdvanceSortRef),
                        errorMessage = null,
                    )
                // distinctBy keeps the first copy, so the optimistic order replaces any stale copy
                // already in the ready column.
                OrderStatus.READY ->
                    s.copy(
                        preparingOrders = s.preparingOrders.filterNot { it.id == order.id },
                        readyOrders = (listOf(optimisticOrder) + s.readyOrders)
                            .distinctBy { it.id }
                            .sortedWith(applyOptimisticAdvanceOrder),
                        errorMessage = null,
                    )
                // Completing only removes the order from the ready column.
                OrderStatus.COMPLETED ->
                    s.copy(
                        readyOrders = s.readyOrders.filterNot { it.id == order.id },
                        errorMessage = null,
                    )
                else -> s
            }
        }
    }

    fun dismissError() = _state.update { it.copy(errorMessage = null) }

    fun dismissMessage() = _state.update { it.copy(successMessage = null) }

    private fun applySelectedStore(storeId: String, stores: List<StoreOption>) {
        val storeName = stores.find { it.id == storeId }?.name.orEmpty()
        // Persist the selection per logged-in user.
        config.userId?.let { config.saveStoreForUser(it, storeId, storeName) }
        // Cancels the previous store's realtime connection and any refresh in flight; polling and
        // the token loop are replaced below, because their start functions cancel the old jobs.
        stopRealtimeOnly()
        // Resetting these stops the new store's first load from playing the sound and keeps the
        // old store's overrides from showing.
        initialLoadDone = false
        knownPreparingIds = emptySet()
        pendingStatusOverrides.clear()

        _state.update {
            it.copy(
                screen = KdsScreen.Board,
                storePickerMode = StorePickerMode.Initial,
                availableStores = stores,
                storeName = storeName,
                preparingOrders = emptyList(),
                readyOrders = emptyList(),
                isLoading = false,
                errorMessage = null,
                successMessage = if (storeName.isNotBlank()) "Predajňa: $storeName" else it.successMessage,
            )
        }

        // Orders are loaded first, then realtime, the token loop and polling start.
        scope.launch {
            refreshOrders(playSoundForNew = false)
            startRealtime()
            startTokenRefreshLoop()
            startPolling()
        }
    }

    /**
     * A cached name wins; otherwise the accessible stores are fetched and a non-blank match is
     * cached. Failures are ignored, and the name stays empty.
     */
    private suspend fun ensureStoreDisplayName() {
        val userId = config.userId ?: return
        val storeId = config.storeId ?: return
        val cached = config.getSavedStoreName(userId)
        if (!cached.isNullOrBlank()) {
            _state.update { it.copy(storeName = cached) }
            return
        }
        if (!resolveAccessToken()) return
        val token = config.accessToken ?: return
        val client = StaffStoreClient(config.supabaseUrl, config.supabaseAnonKey, token, userId)
        runCatching { client.listAccessibleStores() }.onSuccess { stores ->
            client.close()
            val name = stores.find { it.id == storeId }?.name.orEmpty()
            if (name.isNotBlank()) {
                config.saveStoreForUser(userId, storeId, name)
                _state.update { it.copy(storeName = name) }
            }
        }.onFailure { client.close() }
    }

    /**
     * Checks the session before the store, so a user with a saved store but no session still lands
     * on Login.
     */
    private fun resolveScreen(): KdsScreen = when {
        !config.hasSession() -> KdsScreen.Login
        config.storeId == null -> KdsScreen.SelectStore
        else -> KdsScreen.Board
    }

    private suspend fun refreshOrders(playSoundForNew: Boolean) {
        val storeId = config.storeId ?: return
        if (!resolveAccessToken()) return
        // Sets isRefreshing only when it is not already set.
        if (!_state.value.isRefreshing) {
            _state.update { it.copy(isRefreshing = true, errorMessage = null) }
        }

        sessionManager.withOrderApi { api ->
            refreshOrdersResult(api, storeId)
        }.onSuccess { (ordersPreparing, ordersReady) ->
            val (merged, mergedReady) = mergeWithPendingOverrides(ordersPreparing, ordersReady)
            // Only the preparing column counts, so an order that first appears as ready never
            // plays the sound.
            val newIds = merged.map { it.id }.toSet()
            // The sound needs both a completed earlier load and a caller that asks for it; manual
            // refreshes, startup and failed advances pass false.
            if (initialLoadDone && playSoundForNew) {
                val fresh = newIds - knownPreparingIds
                if (fresh.isNotEmpty()) {
                    playNewOrderSound()
                }
            }
            // Updated on every successful refresh, including silent ones, so a later sound only
            // reflects orders new since this one.
            knownPreparingIds = newIds
            initialLoadDone = true

            _state.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    preparingOrders = merged,
                    readyOrders = mergedReady,
                    errorMessage = null,
                )
            }
        }.onFailure { error ->
            handleApiError(error, "Načítanie objednávok zlyhalo", clearRefreshing = true)
        }
    }

    /**
     * Overrides are placed first, then the remaining server orders; both columns are sorted at the
     * end.
     */
    private fun mergeWithPendingOverrides(
        serverPreparing: List<OrderResponse>,
        serverReady: List<OrderResponse>,
    ): Pair<List<OrderResponse>, List<OrderResponse>> {
        // associateBy keeps the last entry per id, so an id present in both lists maps to its
        // ready copy.
        val serverIds = (serverPreparing + serverReady).associateBy { it.id }
        val merged = mutableListOf<OrderResponse>()
        val mergedReady = mutableListOf<OrderResponse>()
        val handledIds = linkedSetOf<String>()
        val consumedOverrides = mutableListOf<String>()

        for ((orderId, pending) in pendingStatusOverrides) {
            val server = serverIds[orderId]
            // If the server's status satisfies isKitchenAtLeast for the target, the server copy is
            // used and the override ends; otherwise the optimistic copy is shown. Example: target
            // READY while the server still says PREPARING keeps the local ready card. An order
            // absent from the server also keeps its local copy.
            if (server != null && server.status.isKitchenAtLeast(pending.targetStatus)) {
                consumedOverrides.add(orderId)
                addMergeOrder(server, merged, mergedReady)
            } else {
                addMergeOrder(pending.order, merged, mergedReady)
            }
            handledIds.add(orderId)
        }

        // Removal waits until after the loop, so the map is not changed while being iterated.
        consumedOverrides.forEach { pendingStatusOverrides.remove(it) }

        // handledIds keeps an overridden order from being added a second time.
        for (order in serverPreparing + serverReady) {
            if (order.id !in handledIds) {
                addMergeOrder(order, merged, mergedReady)
            }
        }

        return merged.sortedWith(mergePendingOverridesSortRef) to
            mergedReady.sortedWith(mergePendingOverridesOrder)
    }

    /**
     * Statuses other than confirmed, preparing and ready are dropped, which is how an optimistic
     * COMPLETED copy stays off the board.
     */
    private fun addMergeOrder(
        order: OrderResponse,
        merged: MutableList<OrderResponse>,
        mergedReady: MutableList<OrderResponse>,
    ) {
        when (order.status) {
            OrderStatus.CONFIRMED, OrderStatus.PREPARING -> merged.add(order)
            OrderStatus.READY -> mergedReady.add(order)
            else -> Unit
        }
    }

    /**
     * Needs a store and a non-blank token, and replaces any previous connection. The token is
     * passed as a lambda, so each read gets the token current at that moment.
     */
    private fun startRealtime() {
        val storeId = config.storeId ?: return
        if (config.accessToken.isNullOrBlank()) return
        stopRealtimeOnly()

        val realtime = SupabaseOrdersRealtime(
            config.supabaseUrl,
            config.supabaseAnonKey,
            { config.accessToken.orEmpty() },
            storeId,
            scope,
        )
        // The flag is set as soon as the connection is started, not when a connection is
        // confirmed.
        _state.update { it.copy(isRealtimeConnected = true) }
        // Every realtime event asks for a refresh that may play the sound.
        realtimeJob = realtime.start { requestOrdersRefresh(playSoundForNew = true) }
    }

    /**
     * Merges overlapping requests. Example: three events while a refresh runs set the flag, and
     * the loop runs just one more refresh after the current one.
     */
    private fun requestOrdersRefresh(playSoundForNew: Boolean) {
        val active = refreshJob
        if (active != null && active.isActive) {
            refreshPending = true
            return
        }

        refreshJob = scope.launch {
            do {
                // The flag is cleared before each pass, so only requests made during that pass
                // cause another.
                refreshPending = false
                refreshOrders(playSoundForNew = playSoundForNew)
            } while (refreshPending)
        }
    }

    /**
     * Also cancels any in-flight refresh, so a refresh started for the old store cannot write its
     * results afterward.
     */
    private fun stopRealtimeOnly() {
        realtimeJob?.cancel()
        realtimeJob = null
        refreshJob?.cancel()
        refreshJob = null
        _state.update { it.copy(isRealtimeConnected = false) }
    }

    private fun stopRealtime() {
        stopRealtimeOnly()
        stopPolling()
        stopTokenRefreshLoop()
    }

    /**
     * The first poll runs one interval after start. Off the board the loop skips refreshing but
     * keeps running.
     */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                if (_state.value.screen != KdsScreen.Board) continue
                requestOrdersRefresh(playSoundForNew = true)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private fun startTokenRefreshLoop() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = scope.launch {
            while (true) {
                delay(TOKEN_CHECK_INTERVAL_MS)
                val before = config.accessToken
                // The check happens before resolveAccessToken may renew the token, so the realtime
                // connection restarts only when the old token was missing or close to expiry.
                val needsReconnect = before == null || JwtUtils.isExpiredOrExpiringSoon(before)
                val refreshed = resolveAccessToken()
                if (refreshed && needsReconnect && _state.value.screen == KdsScreen.Board) {
                    startRealtime()
                }
            }
        }
    }

    private fun stopTokenRefreshLoop() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
    }

    /**
     * Maps the three token outcomes: Ok continues, Unavailable keeps the session and shows an
     * error, Expired ends the session.
     */
    private suspend fun resolveAccessToken(): Boolean = when (sessionManager.ensureAccessTokenResult()) {
        AccessTokenResult.Ok -> true
        AccessTokenResult.Unavailable -> {
            _state.update {
                it.copy(
                    isLoading = false,
                    errorMessage = "Server nie je dostupný — skontrolujte pripojenie a skúste znova",
                )
            }
            false
        }
        AccessTokenResult.Expired -> {
            expireSession()
            false
        }
    }

    /**
     * Same teardown as logout, but the login screen shows the session-expired message.
     */
    private fun expireSession() {
        stopRealtime()
        stopPolling()
        stopTokenRefreshLoop()
        config.clearSession()
        initialLoadDone = false
        knownPreparingIds = emptySet()
        pendingStatusOverrides.clear()
        _state.update {
            KdsUiState(
                screen = KdsScreen.Login,
                email = it.email,
                errorMessage = StaffSessionManager.SESSION_EXPIRED_MESSAGE,
            )
        }
    }

    /**
     * Only refreshOrders passes clearRefreshing, since it is the caller that set isRefreshing.
     */
    private fun handleApiError(error: Throwable, fallback: String, clearRefreshing: Boolean = false) {
        val message = error.toKdsErrorMessage(fallback)
        // Messages that point to an invalid session end the session instead of showing an error on
        // the board.
        if (shouldForceReLogin(message)) {
            expireSession()
            return
        }
        _state.update {
            it.copy(
                isLoading = if (clearRefreshing) false else it.isLoading,
                isRefreshing = if (clearRefreshing) false else it.isRefreshing,
                errorMessage = message,
            )
        }
    }

    /**
     * Matches the exact session-expired constant, or either phrase anywhere in the message with
     * case ignored.
     */
    private fun shouldForceReLogin(message: String): Boolean {
        return message == StaffSessionManager.SESSION_EXPIRED_MESSAGE ||
            message.contains("relácia vypršala", ignoreCase = true) ||
            message.contains("Neplatné prihlásenie", ignoreCase = true)
    }

    companion object {
        /**
         * Polling interval and token check interval in milliseconds: 20 and 60 seconds.
         */
        private const val POLL_INTERVAL_MS = 20_000L
        private const val TOKEN_CHECK_INTERVAL_MS = 60_000L
    }
}
