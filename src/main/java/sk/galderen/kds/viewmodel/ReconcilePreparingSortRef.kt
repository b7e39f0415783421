package sk.galderen.kds.viewmodel

import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.model.kitchenSort

/** Kitchen ordering applied to preparing orders during server reconciliation. */
internal val reconcilePreparingSortRef: (OrderResponse, OrderResponse) -> Int =
    ::kitchenSort
