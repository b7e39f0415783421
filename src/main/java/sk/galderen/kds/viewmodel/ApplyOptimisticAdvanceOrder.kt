package sk.galderen.kds.viewmodel

import sk.galderen.kds.api.OrderResponse

/** Orders by ready time, falling back to placement time. */
internal val applyOptimisticAdvanceOrder: Comparator<OrderResponse> =
    compareBy { it.readyAt ?: it.placedAt }
