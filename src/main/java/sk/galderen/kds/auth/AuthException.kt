/*
 * Exception type that carries only a message, passed straight to Exception.
 */
package sk.galderen.kds.auth

class AuthException(message: String) : Exception(message)
