/*
 * Supplies a composable Modifier extension that pads content by the safe-drawing insets on the
 * horizontal sides only, leaving top and bottom untouched.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * It must be applied within composition because reading WindowInsets.safeDrawing is itself a
 * composable call.
 */
internal val lateraisSegurasFactory: @Composable Modifier.() -> Modifier = {
    windowInsetsPadding(
        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal),
    )
}
