/*
 * Supplies the kitchen display's dark Material 3 color scheme, square corner shapes and
 * order-status accent colors. The scheme and shapes are handed to a Material theme, while the two
 * OrderStatus extensions pick a card's accent fill and the content color drawn over it.
 */
package sk.galderen.kds.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sk.galderen.kds.api.OrderStatus

val Box66Yellow = Color(0xFFFBC02D)
private val Zinc800 = Color(0xFF27272A)
private val Zinc700 = Color(0xFF3F3F46)
private val Zinc600 = Color(0xFF52525B)
/**
 * Translucent whites take their tone from the dark zinc surface beneath them, so each reads as a
 * lighter gray on any panel.
 */
val Box66WhiteSubtle: Color = Color.White.copy(alpha = 0.08f)
val Box66WhiteActive: Color = Color.White.copy(alpha = 0.18f)
val Box66WhiteTextDim: Color = Color.White.copy(alpha = 0.55f)
val Box66WhiteText: Color = Color.White.copy(alpha = 0.92f)

/**
 * Outlines are transparent, so Material components that draw borders from outline or
 * outlineVariant show none.
 */
val Box66ColorScheme = darkColorScheme(
    primary = Box66Yellow,
    onPrimary = Color.Black,
    primaryContainer = Box66Yellow,
    onPrimaryContainer = Color.Black,
    secondary = Zinc600,
    onSecondary = Box66WhiteText,
    background = Zinc800,
    onBackground = Box66WhiteText,
    surface = Zinc700,
    onSurface = Box66WhiteText,
    surfaceVariant = Zinc600,
    onSurfaceVariant = Box66WhiteTextDim,
    error = Color(0xFFEF4444),
    onError = Color.White,
    errorContainer = Zinc600,
    onErrorContainer = Color(0xFFFCA5A5),
    outline = Color.Transparent,
    outlineVariant = Color.Transparent,
)

/**
 * A zero radius makes every shape slot square.
 */
private val Box66Corner = RoundedCornerShape(0.dp)

val Box66Shapes = Shapes(
    extraSmall = Box66Corner,
    small = Box66Corner,
    medium = Box66Corner,
    large = Box66Corner,
    extraLarge = Box66Corner,
)

val KdsNewAccent = Color(0xFF3B82F6)

val KdsPreparingAccent = Box66Yellow

val KdsReadyAccent = Color(0xFF22C55E)

/**
 * Statuses other than the three listed fall back to yellow.
 */
fun OrderStatus.kdsStateColor(): Color = when (this) {
    OrderStatus.CONFIRMED -> KdsNewAccent
    OrderStatus.PREPARING -> Box66Yellow
    OrderStatus.READY -> KdsReadyAccent
    else -> Box66Yellow
}

/**
 * Black text is chosen only for PREPARING, whose fill is the yellow accent.
 */
fun OrderStatus.kdsOnStateColor(): Color = when (this) {
    OrderStatus.PREPARING -> Color.Black
    else -> Color.White
}
