/*
 * Runs a real KdsViewModel against a ScriptedServer. The server builds its order list from
 * serverCopy, and its PATCH status changes hang until cancelled, so an advanced card's local
 * override stays pending. The test checks that a refresh still reporting CONFIRMED keeps the card
 * shown as PREPARING, and that the card moves to the ready column once the server reports READY.
 * waitFor and refreshAndWait idle the main looper by hand so that work posted to it actually runs.
 */
package sk.galderen.kds.viewmodel

import android.os.Looper
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.server.request.httpMethod
import io.ktor.server.response.respondText
import java.util.Base64
import kotlinx.coroutines.awaitCancellation
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.galderen.kds.KdsAppContextHolder
import sk.galderen.kds.ScriptedServer
import sk.galderen.kds.api.OrderListResponse
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.config.KdsConfig
import sk.galderen.kds.createPlatformSettings
import sk.galderen.kds.model.order
import androidx.test.core.app.ApplicationProvider

/** An advanced card stays put while an older list arrives, until the server reports the step or more. */
@RunWith(RobolectricTestRunner::class)
class PendingOverrideMergeTest {
    /**
     * Volatile because server threads read it while the test thread replaces it.
     */
    @Volatile private var serverCopy = order("o-1", OrderStatus.CONFIRMED, "2026-01-01T10:00:00Z")

    // Status changes never get an answer: the advanced card's override stays pending.
    private val server = ScriptedServer { call ->
        if (call.request.httpMethod == HttpMethod.Patch) awaitCancellation()
        // Each list request names a status. serverCopy is listed only under its own status, so
        // every other status gets an empty list.
        val status = OrderStatus.valueOf(call.request.queryParameters["status"]!!)
        val list = OrderListResponse("s", status, listOfNotNull(serverCopy.takeIf { it.status == status }))
        call.respondText(Json.encodeToString(OrderListResponse.serializer(), list), ContentType.Application.Json)
    }

    @After
    fun close() = server.close()

    /**
     * Writes the server URL into the platform settings and gives the config a JWT-shaped token
     * with an exp claim, a user id and a saved store for that user. This lets the view model load
     * orders without signing in.
     */
    private fun viewModel(): KdsViewModel {
        KdsAppContextHolder.context = ApplicationProvider.getApplicationContext()
        val config = KdsConfig(createPlatformSettings())
        createPlatformSettings().putString(KdsConfig.KEY_API_BASE_URL, server.url)
        createPlatformSettings().putString(KdsConfig.KEY_SUPABASE_URL, server.url)
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":4102444800}""".toByteArray())
        config.accessToken = "h.$payload.s"
        config.userId = "u"
        config.saveStoreForUser("u", "s", "Test")
        return KdsViewModel(config)
    }

    /**
     * Polls for up to 10 s, idling the main looper each round, and fails with the current state in
     * the message.
     */
    private fun KdsViewModel.waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun KdsViewModel.kitchenStatus() = state.value.preparingOrders.singleOrNull()?.status
    /**
     * Idles the looper after starting the manual refresh, then waits until isRefreshing clears.
     */
    private fun KdsViewModel.refreshAndWait() {
        refreshOrdersManual()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("refresh") { !state.value.isRefreshing }
    }

    @Test
    fun staleListKeepsTheAdvancedCardUntilTheServerCatchesUp() {
        val vm = viewModel()
        vm.waitFor("first load") { vm.kitchenStatus() == OrderStatus.CONFIRMED }

        // The status change is applied locally at once, before any answer from the server.
        vm.advanceOrder(vm.state.value.preparingOrders.single())
        assertEquals(OrderStatus.PREPARING, vm.kitchenStatus())
        // The status change is still on its way; the list still says CONFIRMED.
        vm.refreshAndWait()
        assertEquals(OrderStatus.PREPARING, vm.kitchenStatus())

        // Another tablet has moved it further: the server's copy wins over the override.
        serverCopy = serverCopy.copy(status = OrderStatus.READY)
        vm.refreshAndWait()
        // The card has left the preparing list and is the only card in the ready list.
        assertEquals(null, vm.kitchenStatus())
        assertEquals(listOf("o-1"), vm.state.value.readyOrders.map { it.id })
    }
}
