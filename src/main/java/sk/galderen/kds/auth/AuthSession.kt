package sk.galderen.kds.auth

/** Klientská reprezentácia auth session. */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String,
)
