package sk.galderen.kds.viewmodel

import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.model.kitchenSort

/** Kitchen ordering applied when merging pending overrides. */
internal val mergePendingOverridesSortRef: (OrderResponse, OrderResponse) -> Int =
    ::kitchenSort
