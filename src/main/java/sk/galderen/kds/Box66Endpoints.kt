/*
 * Compile-time backend constants; defaultApiBaseUrl returns the order API address.
 */
package sk.galderen.kds

object Box66Endpoints {
    const val SUPABASE_URL = "https://YOUR_PROJECT_REF.supabase.co"
    const val SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY"
    const val ORDER_API_PRODUCTION = "https://orders.kitchen-display.example"
}
