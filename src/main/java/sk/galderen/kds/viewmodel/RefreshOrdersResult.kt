package sk.galderen.kds.viewmodel

import sk.galderen.kds.api.OrderApiClient
import sk.galderen.kds.api.OrderResponse

/** Loads the store's kitchen orders from the server. */
internal suspend fun refreshOrdersResult(
    api: OrderApiClient,
    storeId: String,
): Pair<List<OrderResponse>, List<OrderResponse>> = api.listKitchenOrders(storeId)
