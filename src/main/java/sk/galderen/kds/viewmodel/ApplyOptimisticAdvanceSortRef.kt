package sk.galderen.kds.viewmodel

import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.model.kitchenSort

/** Kitchen ordering applied to preparing orders after an optimistic advance. */
internal val applyOptimisticAdvanceSortRef: (OrderResponse, OrderResponse) -> Int =
    ::kitchenSort
