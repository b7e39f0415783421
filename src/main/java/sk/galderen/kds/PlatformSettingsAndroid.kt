/*
 * Builds Settings over private SharedPreferences named box66_kds, which needs
 * KdsAppContextHolder.context set first, as MainActivity.onCreate does.
 */
package sk.galderen.kds

import android.content.Context
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

fun createPlatformSettings(): Settings {
    val sharedPreferences = KdsAppContextHolder.context.getSharedPreferences("box66_kds", Context.MODE_PRIVATE)
    return SharedPreferencesSettings(sharedPreferences)
}

fun defaultApiBaseUrl(): String = Box66Endpoints.ORDER_API_PRODUCTION
