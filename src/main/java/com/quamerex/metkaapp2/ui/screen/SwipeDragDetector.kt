/*
 * Turns horizontal drags into a leftward row offset: each drag step moves offsetX by the drag's x
 * delta, kept between -maxSwipeDistance and 0. On release, the row animates fully open or back to
 * closed. Both callbacks launch into the given scope because snapTo and animateTo suspend.
 */
package com.quamerex.metkaapp2.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SwipeDragDetector(
    private val coroutineScope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val snapThreshold: Float,
    private val maxSwipeDistance: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Vertical movement is ignored; only dragAmount.x is used.
        detectDragGestures(
            onDragEnd = {
                coroutineScope.launch {
                    // Settle fully open past the threshold, otherwise close
                    if (offsetX.value < -snapThreshold) {
                        offsetX.animateTo(-maxSwipeDistance, animationSpec = tween(300))
                    } else {
                        offsetX.animateTo(0f, animationSpec = tween(300))
                    }
                }
            },
            onDrag = { _, dragAmount ->
                coroutineScope.launch {
                    // Example: at -30 with maxSwipeDistance 100, a drag of -90 gives -120, clamped
                    // to -100; a rightward drag past 0 stops at 0.
                    val newValue = (offsetX.value + dragAmount.x).coerceIn(-maxSwipeDistance, 0f)
                    offsetX.snapTo(newValue)
                }
            }
        )
    }
}
