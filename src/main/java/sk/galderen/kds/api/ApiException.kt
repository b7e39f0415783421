/*
 * Exception type that carries only a message string, with no cause.
 */
package sk.galderen.kds.api

class ApiException(message: String) : Exception(message)
