/*
 * Draws the red delete strip that sits behind a timestamp row, pinned to the right edge of the
 * surrounding constrained box and sized to match the row's card. The class holds the row's delete
 * callback, timestamp, coroutine scope and shared horizontal offset. Each composition of invoke
 * builds the strip and turns those values into a pointer handler that is kept across
 * recompositions.
 */
package com.quamerex.metkaapp2.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quamerex.metkaapp2.data.entity.Timestamp

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal class TimestampItemDeleteBackground(
    private val onDelete: (Long) -> Unit,
    private val timestamp: Timestamp,
    private val coroutineScope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val cardHeight: MutableState<Dp>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // A quarter of the available width, e.g. a 360.dp-wide box gives a 90.dp strip.
        val deleteButtonWidth = boxWithConstraintsScope.maxWidth * 0.25f
        // Until the card reports a positive height, fall back to 60.dp so the strip is still
        // visible.
        val height = if (cardHeight.value > 0.dp) cardHeight.value else 60.dp

        // align is only available inside a BoxScope, so the modifier is built within the
        // constraints scope.
        val modifier =
            with(boxWithConstraintsScope) {
                Modifier
                    .width(deleteButtonWidth)
                    .height(height)
                    .align(Alignment.CenterEnd)
                    .background(Color(0xFFF44336))
            }
        // Keyed on the captured values, so the same handler survives recomposition and
        // pointerInput, which also uses it as its key, restarts only when one of them changes.
        val swipeHandler =
            remember(onDelete, timestamp, coroutineScope, offsetX) {
                timestampItemSwipeHandler(onDelete, timestamp, coroutineScope, offsetX)
            }
        Box(
            modifier = modifier.pointerInput(swipeHandler, swipeHandler),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete",
                modifier = Modifier.size(24.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * A tap on the red area deletes the timestamp by its id and closes the row.
 */
internal fun timestampItemSwipeHandler(
    onDelete: (Long) -> Unit,
    timestamp: Timestamp,
    coroutineScope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
) = deleteOnTap(onDelete, timestamp.id, coroutineScope, offsetX)
