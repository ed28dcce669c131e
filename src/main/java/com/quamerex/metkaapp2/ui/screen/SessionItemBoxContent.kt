package com.quamerex.metkaapp2.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quamerex.metkaapp2.data.entity.Session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the red delete panel at the right edge of a swipeable session card, sized from the card's
 * shared height state.
 */
class SessionItemBoxContent(
    private val onDelete: (Long) -> Unit,
    private val session: Session,
    private val coroutineScope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val cardHeight: MutableState<Dp>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The panel takes a quarter of the available width, e.g. 90dp when maxWidth is 360dp.
        val deleteButtonWidth = maxWidth * 0.25f
        // Match the card's measured height, falling back to 80dp before it is known
        val modifier = Modifier
            .width(deleteButtonWidth)
            .height(if (cardHeight.value > 0.dp) cardHeight.value else 80.dp)
            .align(Alignment.CenterEnd)
            .background(Color(0xFFF44336))
        // Rebuilt only when one of these inputs changes, so recomposition reuses the same handler.
        val swipeHandler = remember(onDelete, session, coroutineScope, offsetX) {
            SessionItemSwipeHandler(onDelete, session, coroutineScope, offsetX)
        }
        // Gestures on the panel are routed to the swipe handler; keyed on it, so a new handler
        // replaces the running one.
        Box(
            modifier = modifier.pointerInput(swipeHandler, swipeHandler),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * A tap on the red panel deletes the session by its id and closes the card.
 */
class SessionItemSwipeHandler(
    onDelete: (Long) -> Unit,
    session: Session,
    coroutineScope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler by deleteOnTap(onDelete, session.id, coroutineScope, offsetX)

/**
 * Deletes the item by its id on a tap and snaps its row back to closed (0).
 */
internal fun deleteOnTap(
    onDelete: (Long) -> Unit,
    id: Long,
    coroutineScope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
) = PointerInputEventHandler {
    detectTapGestures(
        onTap = {
            onDelete(id)
            coroutineScope.launch { offsetX.snapTo(0f) }
        }
    )
}
