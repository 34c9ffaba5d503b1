package com.cydanex.hub.core.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Ícone que alterna entre mostrar e esconder a senha. */
internal fun passwordVisibilityIcon(visible: MutableState<Boolean>): @Composable () -> Unit = {
    Icon(
        imageVector = if (visible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (visible.value) "Esconder senha" else "Mostrar senha",
        tint = C.muted,
    )
}
