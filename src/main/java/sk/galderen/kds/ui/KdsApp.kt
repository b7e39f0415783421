/*
 * Jetpack Compose UI for a kitchen display. The root composable collects the view model's state
 * flow and, from the screen value, draws one of three pages: login, store picker or a two-column
 * order board, each with its own top bar. Every page reads the same KdsUiState snapshot and sends
 * user actions back as view-model calls, so the UI keeps almost no state of its own. The only
 * local state is the snackbar host and each order card's detail-dialog flag. A loading overlay and
 * a success snackbar sit above all pages, and on the board each card's layout is chosen by the
 * column it sits in.
 */
package sk.galderen.kds.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.model.KdsScreen
import sk.galderen.kds.model.KdsUiState
import sk.galderen.kds.model.StoreOption
import sk.galderen.kds.model.StorePickerMode
import sk.galderen.kds.model.advanceButtonLabel
import sk.galderen.kds.model.columnTitle
import sk.galderen.kds.model.kitchenTimerAnchor
import sk.galderen.kds.model.label
import sk.galderen.kds.viewmodel.KdsViewModel

@Composable
fun KdsApp(viewModel: KdsViewModel) {
    // collectAsState recomposes KdsApp on every new state emission, and each child below receives
    // that same snapshot rather than reading the flow itself.
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the message text, so the effect restarts when it changes. showSnackbar suspends
    // until the snackbar goes away, and only then is dismissMessage called. If a new message
    // arrives while one is showing, the running effect is cancelled and the new message is shown
    // instead.
    LaunchedEffect(state.successMessage) {
        state.successMessage?.let {
            snackbar.showSnackbar(it)
            viewModel.dismissMessage()
        }
    }

    // Drawn outside the Scaffold whenever a change-store dialog is set, whatever screen is active.
    state.changeStoreDialog?.let { dialog ->
        ChangeStoreDialog(dialog = dialog, viewModel = viewModel)
    }

    Scaffold(
        topBar = {
            when (state.screen) {
                // Only the Board screen gets action buttons; the login and store-picker bars show
                // a fixed title.
                KdsScreen.Login -> TopAppBar(title = { Text("Kuchynský displej Box66", maxLines = 1) })
                KdsScreen.SelectStore -> TopAppBar(title = { Text("Výber prevádzky", maxLines = 1) })
                KdsScreen.Board -> TopAppBar(
                    title = { BoardTitle(state) },
                    actions = { BoardActions(viewModel, state) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        Box(Modifier.padding(innerPadding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (state.screen) {
                KdsScreen.Login -> LoginScreen(viewModel, state)
                KdsScreen.SelectStore -> StorePickerScreen(viewModel, state)
                KdsScreen.Board -> KanbanBoard(viewModel, state)
            }
            // Drawn after the screen content inside the same Box, so the spinner is centred on top
            // of whatever screen is showing.
            if (state.isLoading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(Modifier.size(56.dp))
                }
            }
        }
    }
}

@Composable
private fun LoginScreen(viewModel: KdsViewModel, state: KdsUiState) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Kuchynský displej Box66", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // The field shows the value held in view-model state and sends each edit back through
        // updateEmail. What appears on screen is therefore whatever the view model stores, not
        // local text.
        OpacityTextField(
            value = state.email,
            onValueChange = viewModel::updateEmail,
            modifier = Modifier.fillMaxWidth(),
            label = "E-mail staff účtu",
        )
        Spacer(Modifier.height(16.dp))
        OpacityPasswordField(
            value = state.password,
            onValueChange = viewModel::updatePassword,
            label = "Heslo",
            modifier = Modifier.fillMaxWidth(),
        )
        // The spacer and error text appear only while an error message is set, so the layout is
        // tighter without one.
        state.errorMessage?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        // login takes no arguments here. The credentials it uses are the ones already pushed into
        // state by the two fields above.
        Button(
            onClick = viewModel::login,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Box66Yellow,
                contentColor = Color.Black,
            ),
        ) {
            Text("Prihlásiť sa", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
    }
}

@Composable
private fun StorePickerScreen(viewModel: KdsViewModel, state: KdsUiState) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The same screen serves first-time selection and a later store change; only the heading
        // differs.
        val title = when (state.storePickerMode) {
            StorePickerMode.Initial -> "Vyberte predajňu"
            StorePickerMode.Change -> "Vyberte novú predajňu"
        }
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // The retry view needs both an empty list and no load in progress. While loading, the
        // empty LazyColumn is shown under the overlay instead. An empty list with no error message
        // shows the fallback text "Žiadne predajne".
        if (state.availableStores.isEmpty() && !state.isLoading) {
            Text(state.errorMessage ?: "Žiadne predajne", color = MaterialTheme.colorScheme.error)
            OpacityButton(
                label = "Skúsiť znova",
                modifier = Modifier.fillMaxWidth(),
                onClick = { viewModel.loadAvailableStores() },
            )
        } else {
            // weight(1f) gives the list the height left after the title, so long store lists
            // scroll inside it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by store id so list items keep their identity when the store list reloads.
                items(state.availableStores, key = { it.id }) { store ->
                    StorePickerItem(store = store, viewModel = viewModel)
                }
            }
        }
    }
}

@Composable
private fun KanbanBoard(viewModel: KdsViewModel, state: KdsUiState) {
    Column(Modifier.fillMaxSize()) {
        // The banner sits above the board and shrinks the columns only while an error is set.
        // Closing it clears the error.
        state.errorMessage?.let { error ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                shape = RectangleShape,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        error,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onError,
                        fontWeight = FontWeight.SemiBold,
                    )
                    IconButton(onClick = viewModel::dismissError) {
                        Icon(Icons.Default.Close, "Zavrieť chybu", tint = MaterialTheme.colorScheme.onError)
                    }
                }
            }
        }
        // Both columns take weight(1f), so they split the width equally, each about half after the
        // 12 dp gap.
        Row(
            Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // showKitchenTimer true makes every card in this column a KitchenOrderCard. Both
            // columns pass the tapped order to advanceOrder; what it moves to is decided by the
            // view model.
            OrderColumn(
                title = "Kuchyňa",
                accent = Color.White,
                orders = state.preparingOrders,
                showKitchenTimer = true,
                onAdvance = { viewModel.advanceOrder(it) },
                modifier = Modifier.weight(1f),
            )
            // The ready column takes its title from OrderStatus.READY.columnTitle(), while the
            // kitchen column uses fixed text.
            OrderColumn(
                title = OrderStatus.READY.columnTitle(),
                accent = KdsReadyAccent,
                orders = state.readyOrders,
                showKitchenTimer = false,
                onAdvance = { viewModel.advanceOrder(it) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws one column: a header with the order count, then either a placeholder or a lazy list of
 * cards. The card layout follows the showKitchenTimer flag.
 */
@Composable
private fun OrderColumn(
    title: String,
    accent: Color,
    orders: List<OrderResponse>,
    showKitchenTimer: Boolean,
    onAdvance: (OrderResponse) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxHeight(),
        color = Box66WhiteSubtle,
        shape = RectangleShape,
    ) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            // The count shown in the header is the size of the list passed in, for example 3 when
            // three orders are in this column.
            SectionTitle(title, accent, orders.size)
            Spacer(Modifier.height(12.dp))
            // An empty list shows centred placeholder text instead of an empty LazyColumn.
            if (orders.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Žiadne objednávky", color = Box66WhiteTextDim)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keyed by order id, so when orders move or are removed, each card's
                    // remembered state stays with its own order.
                    items(orders, key = { it.id }) { order ->
                        OrderCard(
                            order = order,
                            showKitchenTimer = showKitchenTimer,
                            onAdvance = { onAdvance(order) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun OrderCard(
    order: OrderResponse,
    showKitchenTimer: Boolean,
    onAdvance: () -> Unit,
) {
    // Keyed by order id so the detail dialog closes when the card shows another order.
    var showDetail by remember(order.id) { mutableStateOf(false) }
    // The dialog is composed next to the card while the flag is set. Only the ready card offers a
    // way to set it.
    if (showDetail) {
        OrderDetailDialog(order = order, onDismiss = { showDetail = false })
    }

    // The flag decides the layout: kitchen cards show timer, items and notes, while ready cards
    // show type, table and a detail button.
    if (showKitchenTimer) {
        KitchenOrderCard(
            order = order,
            onAdvance = onAdvance,
        )
    } else {
        ReadyOrderCard(
            order = order,
            onAdvance = onAdvance,
            onShowDetail = { showDetail = true },
        )
    }
}

@Composable
private fun KitchenOrderCard(
    order: OrderResponse,
    onAdvance: () -> Unit,
) {
    // New (CONFIRMED) and PREPARING orders each get their own badge. Any other status gets no
    // badge.
    val isNew = order.status == OrderStatus.CONFIRMED
    val isPreparing = order.status == OrderStatus.PREPARING
    val stateColor = order.status.kdsStateColor()
    // The border stays 2 dp in all cases but is transparent for statuses other than CONFIRMED and
    // PREPARING, so card size does not change when the status changes.
    val borderColor = when (order.status) {
        OrderStatus.CONFIRMED, OrderStatus.PREPARING -> stateColor
        else -> Color.Transparent
    }
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shape = RectangleShape,
        modifier = Modifier.border(2.dp, borderColor, RectangleShape),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "#${order.orderNumber}",
                        color = stateColor,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (isNew) {
                        Spacer(Modifier.width(8.dp))
                        OrderStatusBadge(label = "NOVÁ", color = KdsNewAccent)
                    } else if (isPreparing) {
                        Spacer(Modifier.width(8.dp))
                        OrderStatusBadge(label = "Pripravuje sa", color = Box66Yellow)
                    }
                }
                // The timer counts from the order's kitchenTimerAnchor value and uses the same
                // state colour as the order number.
                KitchenTimer(sinceIso = order.kitchenTimerAnchor(), color = stateColor)
            }
            // A null or blank customer note is skipped, so whitespace-only notes add no block or
            // spacer.
            order.note?.takeIf { it.isNotBlank() }?.let { note ->
                Spacer(Modifier.height(10.dp))
                CustomerNoteBlock(note)
            }
            Spacer(Modifier.height(12.dp))
            // Choice names are joined with commas, so choices "Syr" and "Slanina" give "Syr,
            // Slanina". With no choices the join gives "", which takeIf turns into null, so no
            // modifier line is drawn.
            order.items.forEach { item ->
                val mods = item.choices.joinToString(", ") { it.nameSnapshot }.takeIf { it.isNotBlank() }
                Text(
                    "${item.quantity}× ${item.nameSnapshot}",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                )
                mods?.let {
                    Text(it, fontSize = 15.sp, color = Box66WhiteTextDim)
                }
                // Per-item notes are drawn in the error colour so they stand out from the modifier
                // line. Blank notes are skipped.
                item.note?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(4.dp))
            // The button colours follow the order's status through kdsStateColor and
            // kdsOnStateColor, so the advance button matches the number and border.
            Button(
                onClick = onAdvance,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = stateColor,
                    contentColor = order.status.kdsOnStateColor(),
                ),
            ) {
                KitchenOrderButtonLabel(order)
            }
        }
    }
}

@Composable
private fun OrderStatusBadge(label: String, color: Color) {
    Surface(
        color = color,
        shape = RectangleShape,
    ) {
        // Text is black only on the Box66Yellow badge and white on every other colour.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = if (color == Box66Yellow) Color.Black else Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun ReadyOrderCard(
    order: OrderResponse,
    onAdvance: () -> Unit,
    onShowDetail: () -> Unit,
) {
    // Unlike the kitchen card, the ready card always draws its border in the state colour.
    val stateColor = order.status.kdsStateColor()
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shape = RectangleShape,
        modifier = Modifier.border(2.dp, stateColor, RectangleShape),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("#${order.orderNumber}", color = stateColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    order.type.label(),
                    modifier = Modifier.weight(1f),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The table block appears only for a non-blank table number. Otherwise a weighted
                // Spacer takes its place, so the type label still gets half the row and the zoom
                // button stays at the right edge in both cases.
                order.tableNumber?.takeIf { it.isNotBlank() }?.let { table ->
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.TableRestaurant,
                            contentDescription = "Stôl",
                            modifier = Modifier.size(28.dp),
                            tint = stateColor,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            table,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } ?: Spacer(Modifier.weight(1f))
                // Opens OrderDetailDialog by setting the detail flag held in OrderCard.
                IconButton(onClick = onShowDetail) {
                    Icon(Icons.Default.ZoomIn, "Zväčšiť objednávku", modifier = Modifier.size(22.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onAdvance,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = stateColor,
                    contentColor = order.status.kdsOnStateColor(),
                ),
            ) {
                ReadyOrderButtonLabel(order)
            }
        }
    }
}

@Composable
private fun BoardTitle(state: KdsUiState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank store name falls back to "Kuchyňa", so the title is never empty.
        Text(state.storeName.ifBlank { "Kuchyňa" }, maxLines = 1, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        // Live while the realtime socket is subscribed; otherwise only polling keeps the board fresh.
        Text(
            if (state.isRealtimeConnected) "● Naživo" else "● Bez spojenia",
            color = if (state.isRealtimeConnected) KdsReadyAccent else Box66WhiteTextDim,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun BoardActions(viewModel: KdsViewModel, state: KdsUiState) {
    // While a refresh is running, the refresh button is swapped for a small spinner, so it cannot
    // be tapped again until isRefreshing clears.
    if (state.isRefreshing) {
        CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.dp)
    } else {
        IconButton(onClick = viewModel::refreshOrdersManual) {
            Icon(Icons.Default.Refresh, "Obnoviť objednávky")
        }
    }
    Box {
        IconButton(onClick = viewModel::openAccountMenu) {
            Icon(Icons.Default.AccountCircle, "Účet")
        }
        // Whether the menu is open lives in view-model state. Opening and closing go through
        // openAccountMenu and closeAccountMenu rather than a local flag.
        DropdownMenu(expanded = state.accountMenuOpen, onDismissRequest = viewModel::closeAccountMenu) {
            // The staff e-mail appears only when known, as a disabled item that shows information
            // and does nothing when tapped.
            state.staffEmail?.let { email ->
                DropdownMenuItem(text = { Text(email, color = Box66WhiteTextDim) }, onClick = {}, enabled = false)
            }
            DropdownMenuItem(text = { Text("Zmeniť predajňu") }, onClick = viewModel::requestChangeStore)
            DropdownMenuItem(text = { Text("Odhlásiť sa") }, onClick = viewModel::logout)
        }
    }
}

@Composable
private fun StorePickerItem(store: StoreOption, viewModel: KdsViewModel) {
    // Each store button calls selectStore with that store's id. The label comes from displayLabel.
    OpacityButton(
        onClick = { viewModel.selectStore(store.id) },
        label = store.displayLabel,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Same label text as the ready card's button, at 18 sp instead of 16 sp.
 */
@Composable
private fun KitchenOrderButtonLabel(order: OrderResponse) {
    Text(order.advanceButtonLabel(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Same advanceButtonLabel text as the kitchen button, but smaller, to suit the smaller ready card.
 */
@Composable
private fun ReadyOrderButtonLabel(order: OrderResponse) {
    Text(order.advanceButtonLabel(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
