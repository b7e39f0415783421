/*
 * Entry activity that records the application context before composing the App UI.
 */
package sk.galderen.kds

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContent, because createPlatformSettings reads this context.
        KdsAppContextHolder.context = applicationContext
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
