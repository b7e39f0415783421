/*
 * Works out which stores a signed-in user may open, using PostgREST queries sent with the anon key
 * and the user's bearer token. listAccessibleStores first reads the profile's super-admin flag. It
 * then either lists every active store, or merges the stores from direct memberships with those
 * from organization-wide memberships and drops duplicates by store id. All requests share one
 * HttpClient, which the caller releases with close.
 */
package sk.galderen.kds.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import sk.galderen.kds.model.StoreOption

/**
 * Minimal PostgREST client: resolve which stores the signed-in staff user may open
 * (Super Admin → all active stores; others → memberships / organization-wide stores).
 */
internal class StaffStoreClient(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val accessToken: String,
    private val userId: String,
) {
    private val client = HttpClient {
        // Unknown JSON keys are ignored, so extra columns in a response do not make decoding fail.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    suspend fun listAccessibleStores(): List<StoreOption> {
        // If no profile row comes back, the value is null and the non-admin branch runs.
        val profile = authedGet(
            path = "profiles",
            params =
                mapOf(
                    "id" to "eq.$userId",
                    "select" to "isSuperAdmin",
                ),
        ).body<List<ProfileRow>>().firstOrNull()

        // For super admins, the server already returns the active stores sorted by name.
        return if (profile?.isSuperAdmin == true) {
            authedGet(
                path = "stores",
                params =
                    mapOf(
                        "isActive" to "eq.true",
                        "select" to "id,name,city",
                        "order" to "name.asc",
                    ),
            ).body<List<StoreRow>>().map { it.toOption() }
        } else {
            val memberships =
                authedGet(
                    path = "memberships",
                    params =
                        mapOf(
                            "profileId" to "eq.$userId",
                            "status" to "eq.ACTIVE",
                            "role" to "in.(STAFF,MANAGER,ADMIN,SUPERADMIN)",
                            "select" to "storeId,organizationId",
                        ),
                ).body<List<MembershipRow>>()

            // A membership with a storeId grants only that store, and one without a storeId grants
            // its whole organization. For example, rows (s1, o1) and (null, o2) give
            // directStoreIds {s1} and organizationIds {o2}.
            val directStoreIds = memberships.mapNotNull { it.storeId }.toSet()
            val organizationIds = memberships.filter { it.storeId == null }.map { it.organizationId }.toSet()

            val byId = linkedMapOf<String, StoreOption>()
            // The request is skipped when the set is empty, so no empty in.() filter is sent.
            if (directStoreIds.isNotEmpty()) {
                authedGet(
                    path = "stores",
                    params =
                        mapOf(
                            "id" to "in.(${directStoreIds.joinToString(",")})",
                            "isActive" to "eq.true",
                            "select" to "id,name,city",
                        ),
                ).body<List<StoreRow>>().forEach { byId[it.id] = it.toOption() }
            }

            // This makes one request per organization. A store reached both directly and through
            // its organization is written to the same key, so it appears only once.
            for (organizationId in organizationIds) {
                authedGet(
                    path = "stores",
                    params =
                        mapOf(
                            "organizationId" to "eq.$organizationId",
                            "isActive" to "eq.true",
                            "select" to "id,name,city",
                        ),
                ).body<List<StoreRow>>().forEach { byId[it.id] = it.toOption() }
            }

            // Lowercasing the names makes the final order case-insensitive.
            byId.values.sortedBy { it.name.lowercase() }
        }
    }

    /**
     * Call this after the last listAccessibleStores call.
     */
    fun close() {
        client.close()
    }

    private suspend fun authedGet(
        path: String,
        params: Map<String, String>,
    ): HttpResponse =
        client.get {
            url("$supabaseUrl/rest/v1/$path")
            header("apikey", anonKey)
            header("Authorization", "Bearer $accessToken")
            // Each value already carries its PostgREST operator prefix, such as eq. or in.
            params.forEach { (key, value) -> parameter(key, value) }
        }
}

private fun StoreRow.toOption() = StoreOption(id = id, name = name, city = city)
