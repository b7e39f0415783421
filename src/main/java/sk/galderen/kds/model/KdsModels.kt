package sk.galderen.kds.model

import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.api.OrderType

fun OrderType.label(): String = when (this) {
    OrderType.DINE_IN -> "Na mieste"
    OrderType.TAKEAWAY -> "So sebou"
    OrderType.DELIVERY -> "Donáška"
}

fun OrderStatus.columnTitle(): String = when (this) {
    OrderStatus.CONFIRMED -> "Nové"
    OrderStatus.PREPARING -> "Pripravuje sa"
    OrderStatus.READY -> "Pripravené"
    else -> name
}

/** Moment for order "earliness" on the kitchen screen (oldest pending on top). */
fun OrderResponse.kitchenTimerAnchor(): String =
    when (status) {
        // A missing step timestamp falls back to placedAt.
        OrderStatus.CONFIRMED -> confirmedAt ?: placedAt
        OrderStatus.PREPARING -> preparingAt ?: placedAt
        else -> placedAt
    }

fun OrderResponse.advanceButtonLabel(): String = when (status) {
    OrderStatus.CONFIRMED -> "Štart"
    OrderStatus.PREPARING -> "Hotové"
    OrderStatus.READY -> "OK"
    else -> "—"
}

/**
 * New orders first, then all other statuses; within each group, oldest first.
 */
fun kitchenSort(left: OrderResponse, right: OrderResponse): Int {
    val leftGroup = if (left.status == OrderStatus.CONFIRMED) 0 else 1
    val rightGroup = if (right.status == OrderStatus.CONFIRMED) 0 else 1
    if (leftGroup != rightGroup) return leftGroup - rightGroup
    // Anchors are compared as plain strings, so the order is right only when all timestamps share
    // one sortable format and zone.
    return left.kitchenTimerAnchor().compareTo(right.kitchenTimerAnchor())
}

/** Workflow progress: CONFIRMED (0) → PREPARING (1) → READY (2) → COMPLETED (3). Other statuses return -1. */
fun OrderStatus.kitchenProgress(): Int = when (this) {
    OrderStatus.CONFIRMED -> 0
    OrderStatus.PREPARING -> 1
    OrderStatus.READY -> 2
    OrderStatus.COMPLETED -> 3
    else -> -1
}

/** True when this order's workflow step is at or beyond [other]. */
fun OrderStatus.isKitchenAtLeast(other: OrderStatus): Boolean =
    kitchenProgress() >= other.kitchenProgress()
