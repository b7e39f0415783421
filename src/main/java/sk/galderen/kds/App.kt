package sk.galderen.kds

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sk.galderen.kds.config.KdsConfig
import sk.galderen.kds.ui.Box66ColorScheme
import sk.galderen.kds.ui.Box66Shapes
import sk.galderen.kds.ui.KdsApp
import sk.galderen.kds.viewmodel.KdsViewModel

/** The app's root: one view model over the platform settings, in the Box66 theme. */
@Composable
fun App() {
    // remember keeps the same view model across recompositions; building a new one each time would
    // drop its loaded state.
    val viewModel = remember { KdsViewModel(KdsConfig(createPlatformSettings())) }
    MaterialTheme(colorScheme = Box66ColorScheme, shapes = Box66Shapes) {
        KdsApp(viewModel)
    }
}
