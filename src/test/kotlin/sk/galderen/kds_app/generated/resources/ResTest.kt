/*
 * Checks that the generated Res can read a bundled compose resource file and build its URI under
 * Robolectric, once the app's resource content provider has been started.
 */
package sk.galderen.kds_app.generated.resources

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalResourceApi::class)
@RunWith(RobolectricTestRunner::class)
class ResTest {
    @Test
    fun readsAndNamesAFileUnderItsComposeResources() {
        // Android starts the manifest's providers with the app; Robolectric when one is asked for.
        ApplicationProvider.getApplicationContext<Context>().contentResolver
            .acquireContentProviderClient("sk.galderen.kds.resources.AndroidContextProvider")!!.close()
        // The file's bytes are read through Res.readBytes and decoded as UTF-8 text.
        assertEquals("Ahoj, kuchyňa", runBlocking { Res.readBytes("files/hello.txt") }.decodeToString())
        val uri = Res.getUri("files/hello.txt")
        // The URI must end with the composeResources folder, then the resources package, then the
        // file path.
        assertTrue(uri, uri.endsWith("composeResources/sk.galderen.kds_app.generated.resources/files/hello.txt"))
    }
}
