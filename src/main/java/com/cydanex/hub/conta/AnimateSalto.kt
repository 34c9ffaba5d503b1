/*
 * Springs the value toward 1 with damping below 1, so it overshoots and bounces before settling.
 */
package com.cydanex.hub.conta

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun Animatable<Float, AnimationVector1D>.animateSalto() {
    animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 260f))
}
