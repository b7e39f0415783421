/*
 * Signs staff users in and renews their sessions on the auth server's token endpoint, turning the
 * JSON reply into an AuthSession. Both public calls go through token, which builds the same POST
 * and differs only in grant_type and in the serialized body. One HttpClient serves every call
 * until close. Any non-2xx status ends in AuthException.
 */
package sk.galderen.kds.auth

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Minimal Supabase Auth client: password sign-in and refresh-token exchange on
 * {supabaseUrl}/auth/v1/token. A refusal by the server throws AuthException with its text; network
 * failures pass through as they are.
 */
class SupabaseAuthClient(
    private val supabaseUrl: String,
    private val anonKey: String,
) {
    /**
     * ignoreUnknownKeys lets the reply decoders skip fields that AuthSessionResponse and
     * AuthErrorResponse do not declare, instead of throwing on them.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = HttpClient()

    suspend fun signIn(email: String, password: String): AuthSession =
        token("password", json.encodeToString(SignInRequest.serializer(), SignInRequest(email, password)))

    suspend fun refreshSession(refreshToken: String): AuthSession =
        token("refresh_token", json.encodeToString(RefreshTokenRequest.serializer(), RefreshTokenRequest(refreshToken)))

    fun close() {
        client.close()
    }

    private suspend fun token(grantType: String, body: String): AuthSession {
        val response = client.post("$supabaseUrl/auth/v1/token") {
            parameter("grant_type", grantType)
            header("apikey", anonKey)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // runCatching turns an error body that does not parse into null. The generic text with
            // the status code is then used, e.g. an HTML 502 page gives a text ending in "(502)".
            // A parsed errorDescription wins over msg.
            val error = runCatching { json.decodeFromString(AuthErrorResponse.serializer(), raw) }.getOrNull()
            throw AuthException(
                error?.errorDescription ?: error?.msg ?: "Prihlásenie zlyhalo (${response.status.value})",
            )
        }
        // A success body that lacks a required field makes this throw a serialization error, not
        // an AuthException. A null user email becomes an empty string.
        val session = json.decodeFromString(AuthSessionResponse.serializer(), raw)
        return AuthSession(
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            userId = session.user.id,
            email = session.user.email.orEmpty(),
        )
    }
}
