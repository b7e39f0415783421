package sk.galderen.kds.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.kds.ScriptedServer
import sk.galderen.kds.StandInRule
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.config.KdsConfig
import sk.galderen.kds.createPlatformSettings
import sk.galderen.kds.config.KdsConfig.Companion.KEY_API_BASE_URL
import sk.galderen.kds.config.KdsConfig.Companion.KEY_SUPABASE_URL
import sk.galderen.kds.signIn

/** StaffSessionManager against the stand-in: when tokens are refreshed, retried or given up. */
@RunWith(RobolectricTestRunner::class)
class StaffSessionManagerTest {
    @get:Rule
    val standIn = StandInRule()

    private val config by lazy { KdsConfig(createPlatformSettings()) }
    private val manager by lazy { StaffSessionManager(config) }
    private val unknownButUnexpired get() = jwt(Clock.System.now().epochSeconds + 3600)
    private var calls = 0

    private fun signIn() = runBlocking {
        config.persistSession(standIn.backend.signIn("anna@box66.test", "anna-heslo"))
    }

    private fun listCentrum(storeId: String = "s-centrum") = runBlocking {
        manager.withOrderApi { calls++; it.listOrders(storeId, OrderStatus.CONFIRMED) }
    }

    @Test
    fun onlyExpiringTokensAreRefreshedBeforeACall() {
        signIn()
        val lasting = config.accessToken
        // A fresh one-hour token needs no refresh, so Ok comes back and the stored token is
        // unchanged.
        assertEquals(AccessTokenResult.Ok, runBlocking { manager.ensureAccessTokenResult() })
        assertEquals(lasting, config.accessToken)

        standIn.backend.accessTokenSeconds = 30
        signIn()
        val expiring = config.accessToken to config.refreshToken
        assertTrue(listCentrum().isSuccess)
        assertNotEquals(expiring.first, config.accessToken)
        assertNotEquals(expiring.second, config.refreshToken)
    }

    @Test
    fun unauthorizedGetsOneRefreshAndOneRetryOtherFailuresNone() {
        signIn()
        config.accessToken = unknownButUnexpired
        // The 401 leads to one refresh and one retry, so the block runs twice.
        assertTrue(listCentrum().isSuccess)
        assertEquals(2, calls)

        val refresh = config.refreshToken
        // A 404 is neither refreshed nor retried: the block runs once more and the refresh token
        // stays the same.
        assertTrue(listCentrum("s-nowhere").isFailure) // 404: no such store
        assertEquals(3, calls)
        assertEquals(refresh, config.refreshToken)
    }

    @Test
    fun refusedRefreshExpiresAndUnreachableServerIsUnavailable() {
        signIn()
        standIn.backend.revokeSessions()
        config.accessToken = unknownButUnexpired
        val unauthorized = listCentrum().exceptionOrNull()?.message
        assertEquals(1, calls) // the refresh was refused, so no retry: the first failure is returned
        assertNotEquals(StaffSessionManager.SESSION_EXPIRED_MESSAGE, unauthorized)

        // An already expired token is refreshed before the call. The refresh is refused, so the
        // block never runs, calls stays at 1, and the failure carries SESSION_EXPIRED_MESSAGE.
        config.accessToken = jwt(Clock.System.now().epochSeconds - 1)
        assertEquals(StaffSessionManager.SESSION_EXPIRED_MESSAGE, listCentrum().exceptionOrNull()?.message)
        assertEquals(1, calls)

        standIn.backend.stop()
        // With the server stopped, the refresh cannot be reached. The result is Unavailable rather
        // than Expired, and the session is kept.
        assertEquals(AccessTokenResult.Unavailable, runBlocking { manager.ensureAccessTokenResult() })
        assertTrue(manager.hasSession())

        config.refreshToken = null
        // Without any refresh token there is nothing to try, so the result is Expired.
        assertEquals(AccessTokenResult.Expired, runBlocking { manager.ensureAccessTokenResult() })
    }

    @Test
    fun aCallerCancelledMidRequestStopsWithoutAnOutcome() {
        signIn()
        val outcomes = mutableListOf<Any>()
        val requests = Channel<Unit>(Channel.UNLIMITED)
        // Each request signals the channel and then hangs until cancelled, so the test knows a
        // request is in flight before it cancels.
        ScriptedServer { requests.send(Unit); awaitCancellation() }.use { silent ->
            createPlatformSettings().apply { putString(KEY_SUPABASE_URL, silent.url); putString(KEY_API_BASE_URL, silent.url) }
            runBlocking {
                config.accessToken = jwt(Clock.System.now().epochSeconds - 1) // refreshed first
                val refreshing = launch(Dispatchers.IO) { outcomes += manager.ensureAccessTokenResult() }
                requests.receive()
                refreshing.cancelAndJoin()

                config.accessToken = unknownButUnexpired // sent as it is
                val calling = launch(Dispatchers.IO) { outcomes += manager.withOrderApi { it.listOrders("s-centrum", OrderStatus.CONFIRMED) } }
                requests.receive()
                calling.cancelAndJoin()
            }
        }
        // Neither cancelled coroutine appended a result, so a cancelled caller gets no success or
        // failure outcome.
        assertEquals(emptyList<Any>(), outcomes)
    }
}
