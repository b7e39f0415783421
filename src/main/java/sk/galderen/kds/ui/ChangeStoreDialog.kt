/*
 * Shows a confirmation dialog for switching the store whose orders the display follows. The dialog
 * reads its typed text and the current store name from a ChangeStoreDialogState, and it sends
 * every user action to KdsViewModel. The confirm button stays disabled until the typed text
 * matches KdsConfig.CHANGE_STORE_CONFIRM_WORD.
 */
package sk.galderen.kds.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sk.galderen.kds.config.KdsConfig
import sk.galderen.kds.model.ChangeStoreDialogState
import sk.galderen.kds.viewmodel.KdsViewModel

@Composable
fun ChangeStoreDialog(dialog: ChangeStoreDialogState, viewModel: KdsViewModel) {
    // Only surrounding whitespace is forgiven. Any difference in case or diacritics keeps
    // confirming disabled.
    val confirmOk = dialog.confirmText.trim() == KdsConfig.CHANGE_STORE_CONFIRM_WORD
    // A back press, a tap outside and the cancel button all end in cancelChangeStore, so every
    // exit path clears the dialog the same way.
    AlertDialog(
        onDismissRequest = viewModel::cancelChangeStore,
        title = { Text("Zmeniť predajňu") },
        text = {
            Column {
                Text("Aktuálna predajňa:", style = MaterialTheme.typography.labelMedium)
                Text(dialog.currentStoreName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                Text(
                    "KDS zobrazuje objednávky vybranej predajne. Zmena je nebezpečná — môžete omylom sledovať inú prevádzku.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                Text("Pre potvrdenie napíšte „Zmeniť“:", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // The field is controlled: it displays dialog.confirmText, so typed characters
                // appear only after updateChangeStoreConfirmText stores them and a new state
                // reaches this composable.
                OpacityTextField(
                    dialog.confirmText,
                    viewModel::updateChangeStoreConfirmText,
                    Modifier.fillMaxWidth(),
                    "Zmeniť",
                )
            }
        },
        confirmButton = {
            Button(
                enabled = confirmOk,
                onClick = viewModel::confirmChangeStore,
                colors = ButtonDefaults.buttonColors(containerColor = Box66Yellow, contentColor = Color.Black),
                shape = RectangleShape,
            ) { Text("Zmeniť") }
        },
        dismissButton = { TextButton(onClick = viewModel::cancelChangeStore) { Text("Zrušiť") } },
        shape = RectangleShape,
    )
}
