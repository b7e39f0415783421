/*
 * Shows one kitchen order in a modal dialog: a fixed-height info row at the top, then a scrolling
 * list of food lines and notes, closed by a hover-aware button. OrderDetailDialog builds the
 * layout and hands the order to OrderInfoGrid, which splits the row between PickupInfoBlock and
 * DeliveryInfoBlock, both drawn inside the shared InfoBlock frame. Item and order notes go through
 * NoteLine so they share one icon-and-text style. No state is kept between calls, apart from the
 * hover tracking remembered inside DialogCloseButton.
 */
package sk.galderen.kds.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.TakeoutDining
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sk.galderen.kds.api.OrderResponse
import sk.galderen.kds.api.OrderType
import sk.galderen.kds.model.label

@Composable
fun OrderDetailDialog(order: OrderResponse, onDismiss: () -> Unit) {
    // The colour comes from the order status and is used only for the close button's label; the
    // info row receives KdsReadyAccent instead.
    val labelColor = order.status.kdsStateColor()

    // Both dismissing from outside the dialog and the close button call the same onDismiss, so the
    // caller owns hiding the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RectangleShape,
        title = {
            Text(
                "Objednávka #${order.orderNumber}",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The info row has a fixed height of InfoRowHeight, so only the food lines below
                // it add to the scrollable height, which is capped at 520dp.
                OrderInfoGrid(order, KdsReadyAccent)

                Spacer(modifier = Modifier.height(SectionGap))

                // FoodLineGap spaces every child of this column, so an item's name, choices line
                // and note are all 6dp apart, just like separate items.
                Column(verticalArrangement = Arrangement.spacedBy(FoodLineGap)) {
                    // The order-wide note is resolved before the loop but drawn after all items,
                    // so it always appears last; a blank note is treated as absent.
                    val orderNote = order.note?.takeIf { it.isNotBlank() }
                    // Each item becomes a bold quantity-and-name line, such as "2× Burger",
                    // optionally followed by its choices and its own note.
                    order.items.forEach { item ->
                        val choicesText = item.choices
                            .joinToString(", ") { it.nameSnapshot }
                            .takeIf { it.isNotBlank() }
                        // Choice names are joined with ", ", so choices named Cheese and Bacon
                        // render as "Cheese, Bacon"; a join that is only whitespace, as with no
                        // choices, becomes null and no line is drawn.
                        Text(
                            text = "${item.quantity}× ${item.nameSnapshot}",
                            fontSize = FoodTextSize,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 26.sp,
                        )
                        if (choicesText != null) {
                            Text(
                                text = choicesText,
                                color = Box66WhiteTextDim,
                                fontSize = 15.sp,
                            )
                        }
                        // A blank item note is treated like a missing one, so a whitespace-only
                        // note never produces an empty NoteLine.
                        val itemNote = item.note?.takeIf { it.isNotBlank() }
                        if (itemNote != null) NoteLine(itemNote)
                    }
                    if (orderNote != null) NoteLine(orderNote)
                }
            }
        },
        confirmButton = {
            DialogCloseButton(onClick = onDismiss, labelColor = labelColor)
        },
    )
}

@Composable
private fun DialogCloseButton(onClick: () -> Unit, labelColor: Color) {
    // A single interaction source is shared by hoverable and clickable, so the hover state read
    // below reflects the same pointer that triggers the click.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // With indication set to null no ripple is shown, and the only visual feedback is the
    // background switching between Box66WhiteActive and Box66WhiteSubtle while hovered.
    Surface(
        modifier = Modifier
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        shape = RectangleShape,
        color = if (isHovered) Box66WhiteActive else Box66WhiteSubtle,
    ) {
        // The minimum height keeps the button at least 40dp tall even with small text.
        Text(
            text = "Zavrieť",
            modifier = Modifier
                .defaultMinSize(minHeight = 40.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            fontWeight = FontWeight.SemiBold,
            color = labelColor,
        )
    }
}

@Composable
private fun NoteLine(text: String, modifier: Modifier = Modifier) {
    // Top alignment keeps the icon beside the first line of a note that wraps onto several lines.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // Padding is applied after size, so the icon keeps a 22dp slot but draws 2dp lower, lining
        // up with the text's first line.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Poznámka",
            modifier = Modifier
                .size(22.dp)
                .padding(top = 2.dp),
            tint = Box66WhiteTextDim,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            fontSize = FoodTextSize,
            fontWeight = FontWeight.Bold,
            lineHeight = 26.sp,
        )
    }
}

@Composable
private fun OrderInfoGrid(order: OrderResponse, labelColor: Color) {
    // Both blocks fill the row's fixed height, and the 4:8 weights split the width left after the
    // 8dp gap; for a 608dp row that gives 200dp and 400dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(InfoRowHeight),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PickupInfoBlock(
            order = order,
            labelColor = labelColor,
            modifier = Modifier
                .weight(4f)
                .fillMaxHeight(),
        )
        DeliveryInfoBlock(
            order = order,
            modifier = Modifier
                .weight(8f)
                .fillMaxHeight(),
        )
    }
}

@Composable
private fun PickupInfoBlock(order: OrderResponse, labelColor: Color, modifier: Modifier = Modifier) {
    InfoBlock(modifier = modifier) {
        // Dine-in orders with a table number show a small tinted icon next to the number; without
        // one they fall back to the large icon. Takeaway and delivery always use the large icon in
        // its default Box66Yellow tint.
        when (order.type) {
            OrderType.DINE_IN -> {
                val table = order.tableNumber?.takeIf { it.isNotBlank() }
                if (table != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.TableRestaurant,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = labelColor,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = table,
                            fontSize = 40.sp,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    OrderTypeIcon(icon = Icons.Default.TableRestaurant, tint = labelColor)
                }
            }
            OrderType.TAKEAWAY -> OrderTypeIcon(icon = Icons.Default.TakeoutDining)
            OrderType.DELIVERY -> OrderTypeIcon(icon = Icons.Default.TwoWheeler)
        }
        // The order type's label is always drawn under the icon, whatever branch ran above.
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = order.type.label(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
private fun OrderTypeIcon(icon: ImageVector, tint: Color = Box66Yellow) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(52.dp),
        tint = tint,
    )
}

@Composable
fun CustomerNoteBlock(note: String, modifier: Modifier = Modifier) {
    // The error colour fills the whole width behind white bold text; the caller's modifier is
    // extended with fillMaxWidth, not replaced.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
        color = MaterialTheme.colorScheme.error,
    ) {
        Text(
            text = note,
            modifier = Modifier.padding(12.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
            color = Color.White,
        )
    }
}

@Composable
private fun DeliveryInfoBlock(order: OrderResponse, modifier: Modifier = Modifier) {
    val isDelivery = order.type == OrderType.DELIVERY
    val address = order.deliveryAddress?.takeIf { it.isNotBlank() }
    val phone = order.customerPhone?.takeIf { it.isNotBlank() }

    InfoBlock(modifier = modifier) {
        // The contact details appear only for delivery orders that have a non-blank phone or
        // address; in every other case the block stays an empty framed surface, which keeps the
        // row's layout unchanged.
        if (isDelivery && (address != null || phone != null)) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                // The phone comes first, in larger type, and the 8dp gap is added only when an
                // address follows it.
                if (phone != null) {
                    Text(
                        text = phone,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp,
                    )
                    if (address != null) Spacer(modifier = Modifier.height(8.dp))
                }
                if (address != null) {
                    Text(
                        text = address,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 24.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun InfoBlock(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Both info blocks pass their weight and height through this modifier, so the frame takes the
    // size the row gives it and centres whatever content it holds.
    Surface(
        modifier = modifier,
        shape = RectangleShape,
        color = Box66WhiteSubtle,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content lambda has no scope of its own, so calling it inside this Column is what
            // stacks its children vertically and centres them horizontally.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                content()
            }
        }
    }
}

/**
 * Fixed height of the top info row, which both info blocks fill.
 */
private val InfoRowHeight = 132.dp
private val FoodTextSize = 20.sp
private val SectionGap = 16.dp
private val FoodLineGap = 6.dp
