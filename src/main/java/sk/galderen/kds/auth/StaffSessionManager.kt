package sk.galderen.kds.auth

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sk.galderen.kds.api.ApiException
import sk.galderen.kds.api.OrderApiClient
import sk.galderen.kds.config.KdsConfig

/**
 * Správa JWT relácie personálu. Access token sa pred API volaniami obnoví
 * cez refresh token a uloží do KdsConfig.
 */
internal class StaffSessionManager(
    private val config: KdsConfig,
) {
    private val refreshMutex = Mutex()

    /**
     * A refresh token alone is enough to count as a session.
     */
    fun hasSession(): Boolean =
        !config.accessToken.isNullOrBlank() || !config.refreshToken.isNullOrBlank()

    /** Platný access token alebo úspešný refresh. */
    suspend fun ensureAccessToken(): Boolean = ensureAccessTokenResult() == AccessTokenResult.Ok

    suspend fun ensureAccessTokenResult(): AccessTokenResult {
        val token = config.accessToken?.trim() ?: ""
        if (token.isNotBlank() && !JwtUtils.isExpiredOrExpiringSoon(token)) {
            return AccessTokenResult.Ok
        }
        return refreshAccessTokenResult()
    }

    suspend fun refreshAccessToken(): Boolean = refreshAccessTokenResult() == AccessTokenResult.Ok

    /**
     * The validity check is repeated under the lock so that callers queued behind a refresh get Ok
     * from the freshly stored token instead of each spending the refresh token again. A token the
     * server has just rejected is refreshed however long it seems to live.
     */
    private suspend fun refreshAccessTokenResult(rejected: String? = null): AccessTokenResult =
        refreshMutex.withLock {
            val current = config.accessToken?.trim() ?: ""
            if (current.isNotBlank() && current != rejected && !JwtUtils.isExpiredOrExpiringSoon(current)) {
                return@withLock AccessTokenResult.Ok
            }
            val refresh = config.refreshToken?.trim() ?: ""
            if (refresh.isBlank()) return@withLock AccessTokenResult.Expired
            val auth = SupabaseAuthClient(
                config.supabaseUrl,
                config.supabaseAnonKey,
            )
            try {
                val fresh = auth.refreshSession(refresh)
                config.persistSession(fresh)
                AccessTokenResult.Ok
            } catch (e: AuthException) {
                AccessTokenResult.Expired
            } catch (e: CancellationException) {
                // A cancelled caller stops here instead of being told that its session expired.
                throw e
            } catch (e: Throwable) {
                // Errors that look like network failures return Unavailable, so the stored session
                // is kept for a later retry. Any other failure counts as an expired session.
                if (isTransientNetworkError(e)) AccessTokenResult.Unavailable else AccessTokenResult.Expired
            } finally {
                // Each refresh attempt creates its own auth client and closes it on every path.
                auth.close()
            }
        }

    suspend fun <T> withOrderApi(block: suspend (OrderApiClient) -> T): Result<T> {
        when (ensureAccessTokenResult()) {
            AccessTokenResult.Expired ->
                return Result.failure(ApiException(SESSION_EXPIRED_MESSAGE))
            AccessTokenResult.Unavailable ->
                return Result.failure(ApiException("Chýba prihlásenie"))
            AccessTokenResult.Ok -> { /* pokračuj */ }
        }

        val usedToken = config.accessToken
        var client = OrderApiClient(
            config.apiBaseUrl,
            usedToken,
        )
        try {
            val first = runCatching { block(client) }
            val error = first.exceptionOrNull()
            // A cancelled caller stops too, instead of getting its cancellation back as a failed call.
            if (error is CancellationException) throw error
            // Only failures whose message looks like an auth rejection get one refresh and one
            // retry. All other results, including successes, pass through unchanged.
            if (first.isSuccess || error == null || !isUnauthorized(error)) {
                return first
            }

            val refreshed = refreshAccessTokenResult(rejected = usedToken?.trim())
            if (refreshed != AccessTokenResult.Ok) {
                // If the refresh does not yield Ok, the caller gets the original failure, not the
                // refresh outcome.
                return first
            }

            // The first client is closed before it is replaced, and the finally block closes
            // whichever client is current, so each client is closed exactly once.
            client.close()
            client = OrderApiClient(
                config.apiBaseUrl,
                config.accessToken,
            )
            return runCatching { block(client) }.onFailure { if (it is CancellationException) throw it }
        } finally {
            client.close()
        }
    }

    /**
     * The match is on message text, case-insensitive. Any message containing "jwt" or "401" counts
     * as unauthorized.
     */
    private fun isUnauthorized(e: Throwable): Boolean {
        val msg = e.message.orEmpty()
        return msg.contains("Neplatné prihlásenie", ignoreCase = true) ||
            msg.contains("relácia vypršala", ignoreCase = true) ||
            msg.contains("Unauthorized", ignoreCase = true) ||
            msg.contains("jwt", ignoreCase = true) ||
            msg.contains("401", ignoreCase = true)
    }

    /** Sieťová chyba, pri ktorej reláciu nezahadzujeme. */
    private fun isTransientNetworkError(e: Throwable): Boolean {
        val msg = e.message.orEmpty()
        return msg.contains("Connection refused", true) ||
            msg.contains("getsockopt", true) ||
            msg.contains("Failed to connect", true) ||
            msg.contains("Unable to resolve host", true) ||
            msg.contains("UnknownHostException", true) ||
            msg.contains("timeout", true) ||
            msg.contains("timed out", true)
    }

    companion object {
        const val SESSION_EXPIRED_MESSAGE = "Relácia vypršala — prihláste sa znova"
    }
}
