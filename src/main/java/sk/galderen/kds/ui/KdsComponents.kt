/*
 * Compose building blocks that share one flat, square-cornered look: a filled text field, a masked
 * password field, a clickable button and a section header with a count badge. OpacityPasswordField
 * reuses OpacityTextField and only adds masking. SectionTitle hands every argument to a private
 * row layout. They all share the same Box66White colour set, so changing one of those values
 * restyles every component together.
 */
package sk.galderen.kds.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Label and placeholder are wrapped into composable slots only when they are non-null, so passing
 * null leaves the slot empty instead of drawing blank text. The placeholder and the unfocused
 * label both use the dim text colour at 45% alpha, so they fade while the field is not focused.
 */
@Composable
fun OpacityTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Borders are transparent and the shape is square, so focus is shown only by the container
    // switching from Box66WhiteSubtle to Box66WhiteActive.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = Box66WhiteTextDim.copy(alpha = 0.45f)) } },
        singleLine = singleLine,
        maxLines = maxLines,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        shape = RectangleShape,
        // Filled background instead of an outline: all borders are transparent.
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = Box66WhiteText,
                unfocusedTextColor = Box66WhiteText,
                focusedContainerColor = Box66WhiteActive,
                unfocusedContainerColor = Box66WhiteSubtle,
                disabledContainerColor = Box66WhiteSubtle,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
                focusedLabelColor = Box66WhiteTextDim,
                unfocusedLabelColor = Box66WhiteTextDim.copy(alpha = 0.45f),
                cursorColor = Box66WhiteText,
            ),
    )
}

/**
 * A clickable flat block with no ripple colour or border of its own. Clicks and the enabled state
 * are handled by Surface, so a disabled button ignores taps. Its background stays Box66WhiteSubtle
 * either way, and only the label colour dims. defaultMinSize sets a 44dp minimum height, which a
 * caller's modifier can still make taller.
 */
@Composable
fun OpacityButton(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 44.dp),
        enabled = enabled,
        shape = RectangleShape,
        color = Box66WhiteSubtle,
    ) {
        // fillMaxWidth on the Text means the padded label spans the whole button, so the text
        // starts at the left edge rather than being centred.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = if (enabled) Box66WhiteText else Box66WhiteTextDim,
            fontSize = 14.sp,
        )
    }
}

/**
 * Masking only changes what is drawn. onValueChange still receives the real characters the user
 * typed.
 */
@Composable
fun OpacityPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    OpacityTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        visualTransformation = PasswordVisualTransformation(),
    )
}

/**
 * Public entry point with a 22sp default font size. It forwards its arguments unchanged to
 * RowSectionTitle.
 */
@Composable
fun SectionTitle(
    text: String,
    accent: Color,
    count: Int,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 22.sp,
) {
    RowSectionTitle(text, accent, count, modifier, fontSize)
}

@Composable
private fun RowSectionTitle(
    text: String,
    accent: Color,
    count: Int,
    modifier: Modifier,
    fontSize: TextUnit,
) {
    // fillMaxWidth combined with SpaceBetween pushes the title to the start and the count badge to
    // the end of the row. A short title and a count of 3 therefore sit at opposite edges.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = accent, fontSize = fontSize, fontWeight = FontWeight.Bold)
        Surface(
            shape = RectangleShape,
            color = Box66WhiteSubtle,
        ) {
            // The count is shown through toString with no formatting, so 0, negative numbers and
            // large numbers all appear exactly as given. No colour is set here, so the text takes
            // the content colour from the surrounding Surface.
            Text(
                count.toString(),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
