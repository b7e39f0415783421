package sk.galderen.kds.viewmodel

import sk.galderen.kds.api.OrderApiClient
import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.api.OrderStatus

/** Sends the order's next status to the server and returns the updated order. */
internal suspend fun advanceOrderUpdate(
    api: OrderApiClient,
    order: OrderResponse,
    nextStatus: OrderStatus,
): OrderResponse = api.updateOrderStatus(order.id, nextStatus)
