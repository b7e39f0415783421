/*
 * Groups resource kinds under nested Res objects. Resolves relative paths under one fixed
 * composeResources prefix, either to read their bytes or to get a URI.
 */
package sk.galderen.kds_app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
    object array

    object drawable

    object font

    object plurals

    object string

    @ExperimentalResourceApi
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/sk.galderen.kds_app.generated.resources/$path")

    /**
     * Uses the same prefix as readBytes, so a given path names the same resource in both.
     */
    @ExperimentalResourceApi
    fun getUri(path: String): String = getResourceUri("composeResources/sk.galderen.kds_app.generated.resources/$path")
}
