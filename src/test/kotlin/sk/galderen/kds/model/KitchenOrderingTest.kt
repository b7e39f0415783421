/*
 * Checks the order in which the kitchen board shows cards. kitchenSort and the comparators
 * exported from the viewmodel package must agree: CONFIRMED orders come before PREPARING ones, and
 * within each group the oldest step time comes first, with placedAt used when the step time is
 * missing. Ready orders go by readyAt, or by placedAt when unstamped. It also checks how
 * isKitchenAtLeast ranks statuses.
 */
package sk.galderen.kds.model

import org.junit.Assert.assertEquals
import org.junit.Test
import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.api.OrderType
import sk.galderen.kds.api.PaymentStatus
import sk.galderen.kds.viewmodel.applyOptimisticAdvanceOrder
import sk.galderen.kds.viewmodel.applyOptimisticAdvanceSortRef
import sk.galderen.kds.viewmodel.mergePendingOverridesOrder
import sk.galderen.kds.viewmodel.mergePendingOverridesSortRef
import sk.galderen.kds.viewmodel.reconcilePreparingSortRef
import sk.galderen.kds.viewmodel.reconcileReadyOrder

/**
 * Money fields are fixed and items are empty, so only the id, status and timestamps vary between
 * test orders.
 */
fun order(
    id: String,
    status: OrderStatus,
    placedAt: String,
    confirmedAt: String? = null,
    preparingAt: String? = null,
    readyAt: String? = null,
) = OrderResponse(
    id = id, orderNumber = 1, storeId = "s", type = OrderType.TAKEAWAY, status = status,
    paymentStatus = PaymentStatus.PAID, subtotal = "1.00", taxTotal = "0.00", discountTotal = "0.00",
    deliveryFee = "0.00", total = "1.00", currency = "EUR", placedAt = placedAt, confirmedAt = confirmedAt,
    preparingAt = preparingAt, readyAt = readyAt, items = emptyList(),
)

/** kitchenSort and the board's orderings in the viewmodel package. */
class KitchenOrderingTest {
    // new-early has no confirmedAt, so its 10:25 placement beats new-late's 10:30 confirmedAt.
    // prep-early's 10:10 placement beats prep-late's 10:20 preparingAt, although prep-late was
    // placed at 09:00.
    private val kitchen = listOf(
        order("prep-late", OrderStatus.PREPARING, "2026-01-01T09:00:00Z", preparingAt = "2026-01-01T10:20:00Z"),
        order("new-late", OrderStatus.CONFIRMED, "2026-01-01T10:00:00Z", confirmedAt = "2026-01-01T10:30:00Z"),
        // No step time: the placement time stands in for it.
        order("prep-early", OrderStatus.PREPARING, "2026-01-01T10:10:00Z"),
        order("new-early", OrderStatus.CONFIRMED, "2026-01-01T10:25:00Z"),
    )
    // The keys are ready-early 10:30 (readyAt), ready-unstamped 10:35 (placement) and ready-late
    // 10:40 (readyAt), despite ready-late's 09:00 placement.
    private val ready = listOf(
        order("ready-late", OrderStatus.READY, "2026-01-01T09:00:00Z", readyAt = "2026-01-01T10:40:00Z"),
        order("ready-unstamped", OrderStatus.READY, "2026-01-01T10:35:00Z"),
        order("ready-early", OrderStatus.READY, "2026-01-01T10:00:00Z", readyAt = "2026-01-01T10:30:00Z"),
    )

    @Test
    fun kitchenSortPutsNewOrdersFirstThenTheOldestStep() {
        val expected = listOf("new-early", "new-late", "prep-early", "prep-late")
        assertEquals(expected, kitchen.sortedWith(::kitchenSort).map { it.id })
        // The board's comparators must give exactly kitchenSort's order.
        for (ordering in listOf(reconcilePreparingSortRef, applyOptimisticAdvanceSortRef, mergePendingOverridesSortRef)) {
            assertEquals(expected, kitchen.sortedWith(ordering).map { it.id })
        }
    }

    @Test
    fun readyOrdersGoByReadyTimeElsePlacement() {
        val expected = listOf("ready-early", "ready-unstamped", "ready-late")
        for (ordering in listOf(reconcileReadyOrder, applyOptimisticAdvanceOrder, mergePendingOverridesOrder)) {
            assertEquals(expected, ready.sortedWith(ordering).map { it.id })
        }
    }

    @Test
    fun kitchenProgressOrdersTheWorkflow() {
        // A status counts as reaching itself. CANCELLED ranks not even as CONFIRMED, although it
        // comes later in the workflow.
        assertEquals(true, OrderStatus.READY.isKitchenAtLeast(OrderStatus.PREPARING))
        assertEquals(true, OrderStatus.PREPARING.isKitchenAtLeast(OrderStatus.PREPARING))
        assertEquals(false, OrderStatus.CONFIRMED.isKitchenAtLeast(OrderStatus.PREPARING))
        assertEquals(false, OrderStatus.CANCELLED.isKitchenAtLeast(OrderStatus.CONFIRMED))
    }
}
