/*
 * Turns horizontal drags into movement of a row's shared offset, clamped between fully open on the
 * left and centered. On release it animates the offset to whichever of those two rests the
 * threshold picks.
 */
package com.quamerex.metkaapp2.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectTimestampSwipe(
    coroutineScope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
    snapThreshold: Float,
    maxSwipeDistance: Float,
) {
    detectDragGestures(
        onDragEnd = {
            coroutineScope.launch {
                // Only strictly past the threshold opens; e.g. with threshold 100, an offset of
                // -100 springs back to 0.
                if (offsetX.value < -snapThreshold) {
                    // Snap fully open to the left and hold
                    offsetX.animateTo(-maxSwipeDistance, animationSpec = tween(300))
                } else {
                    // Snap back to center
                    offsetX.animateTo(0f, animationSpec = tween(300))
                }
            }
        },
        onDrag = { change, dragAmount ->
            coroutineScope.launch {
                // An offset of -50 dragged by -30 becomes -80; any rightward pull beyond 0 clamps
                // to 0.
                val targetX = (offsetX.value + dragAmount.x).coerceIn(-maxSwipeDistance, 0f)
                offsetX.snapTo(targetX)
            }
        },
    )
}
