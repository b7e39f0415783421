package sk.galderen.kds

import android.content.Context

/** The application Context, set by MainActivity before setContent; createPlatformSettings reads it. */
object KdsAppContextHolder {
    /**
     * Reading it before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
}
