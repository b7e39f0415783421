/*
 * Persists the kitchen display's server addresses, signed-in session and chosen store in a
 * key-value Settings store, reading each value anew on every access instead of caching it. Server
 * addresses use a stored override when present, else the built-in defaults. For session fields and
 * the active store id, blank means absent: setters remove the key and getters return null. Each
 * user's last store lives under per-user keys, so it survives clearSession and
 * restoreActiveStoreForUser can reinstate it later.
 */
package sk.galderen.kds.config

import com.russhwolf.settings.Settings
import sk.galderen.kds.Box66Endpoints
import sk.galderen.kds.auth.AuthSession
import sk.galderen.kds.defaultApiBaseUrl

class KdsConfig(private val settings: Settings) {
    /** Box66Endpoints' addresses, unless a stored setting names another server. */
    val apiBaseUrl: String
        get() = settings.getStringOrNull(KEY_API_BASE_URL) ?: defaultApiBaseUrl()
    val supabaseUrl: String
        get() = settings.getStringOrNull(KEY_SUPABASE_URL) ?: Box66Endpoints.SUPABASE_URL
    val supabaseAnonKey: String
        get() = settings.getStringOrNull(KEY_SUPABASE_ANON_KEY) ?: Box66Endpoints.SUPABASE_ANON_KEY

    /**
     * Trimmed on both write and read, so " s1 " is stored and returned as "s1"; blank input
     * removes the key.
     */
    var storeId: String?
        get() = settings.getStringOrNull(KEY_ACTIVE_STORE)?.trim()?.takeIf { it.isNotBlank() }
        set(value) =
            if (value.isNullOrBlank()) {
                settings.remove(KEY_ACTIVE_STORE)
            } else {
                settings.putString(KEY_ACTIVE_STORE, value.trim())
            }

    /**
     * Stored untrimmed, unlike storeId, though a whitespace-only value still clears the key.
     */
    var accessToken: String?
        get() = settings.getStringOrNull(KEY_TOKEN)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) settings.remove(KEY_TOKEN) else settings.putString(KEY_TOKEN, value)

    var refreshToken: String?
        get() = settings.getStringOrNull(KEY_REFRESH_TOKEN)?.takeIf { it.isNotBlank() }
        set(value) =
            if (value.isNullOrBlank()) {
                settings.remove(KEY_REFRESH_TOKEN)
            } else {
                settings.putString(KEY_REFRESH_TOKEN, value)
            }

    var staffEmail: String?
        get() = settings.getStringOrNull(KEY_EMAIL)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) settings.remove(KEY_EMAIL) else settings.putString(KEY_EMAIL, value)

    var userId: String?
        get() = settings.getStringOrNull(KEY_USER_ID)?.takeIf { it.isNotBlank() }
        set(value) = if (value.isNullOrBlank()) settings.remove(KEY_USER_ID) else settings.putString(KEY_USER_ID, value)

    /**
     * Reads the per-user copy, not the active store id.
     */
    fun getSavedStoreId(userId: String): String? =
        settings.getStringOrNull(storeKey(userId))?.trim()?.takeIf { it.isNotBlank() }

    fun getSavedStoreName(userId: String): String? =
        settings.getStringOrNull(storeNameKey(userId))?.trim()?.takeIf { it.isNotBlank() }

    fun saveStoreForUser(userId: String, storeId: String, storeName: String? = null) {
        settings.putString(storeKey(userId), storeId.trim())
        // A null or blank name leaves any previously saved name in place rather than clearing it.
        storeName?.trim()?.takeIf { it.isNotBlank() }?.let {
            settings.putString(storeNameKey(userId), it)
        }
        // Also makes this store the active one, trimmed again by the storeId setter.
        this.storeId = storeId
    }

    fun clearSavedStoreForUser(userId: String) {
        settings.remove(storeKey(userId))
        settings.remove(storeNameKey(userId))
        // The active store is cleared only for the signed-in user, so clearing another user's
        // saved store keeps the current selection.
        if (this.userId == userId) {
            storeId = null
        }
    }

    fun restoreActiveStoreForUser(userId: String) {
        storeId = getSavedStoreId(userId)
    }

    /**
     * A refresh token alone is enough for this to return true.
     */
    fun hasSession(): Boolean = !accessToken.isNullOrBlank() || !refreshToken.isNullOrBlank()

    fun persistSession(session: AuthSession) {
        accessToken = session.accessToken
        refreshToken = session.refreshToken
        // Because this goes through the setters, a null or blank session field removes its stored
        // key rather than keeping the old value.
        userId = session.userId
        staffEmail = session.email
    }

    /**
     * The per-user saved stores are left alone, which is what restoreActiveStoreForUser needs
     * after the next sign-in.
     */
    fun clearSession() {
        accessToken = null
        refreshToken = null
        staffEmail = null
        userId = null
        storeId = null
    }

    private fun storeKey(userId: String): String = "$KEY_STORE_PREFIX$userId"

    /**
     * For userId "u1" this gives "store_for_user_name_u1", which differs from storeKey's
     * "store_for_user_u1".
     */
    private fun storeNameKey(userId: String): String = "${KEY_STORE_PREFIX}name_$userId"

    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_ACTIVE_STORE = "active_store_id"
        private const val KEY_EMAIL = "staff_email"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_STORE_PREFIX = "store_for_user_"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_SUPABASE_URL = "supabase_url"
        const val KEY_SUPABASE_ANON_KEY = "supabase_anon_key"

        const val CHANGE_STORE_CONFIRM_WORD = "Zmeniť"
    }
}
