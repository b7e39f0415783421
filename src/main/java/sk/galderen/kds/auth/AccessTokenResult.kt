package sk.galderen.kds.auth

/** Outcome of obtaining a valid access token. */
sealed class AccessTokenResult {
    /**
     * A valid access token was obtained and needs neither refresh nor sign-in.
     */
    data object Ok : AccessTokenResult()

    /** The token is expired. */
    data object Expired : AccessTokenResult()

    /** The token state could not be determined. */
    data object Unavailable : AccessTokenResult()
}
