package com.cydanex.hub.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Conteúdo vazio para uma linha de ações. */
internal val noActions: @Composable RowScope.() -> Unit = {}

/** Ícone de voltar. */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Voltar",
        tint = C.fg,
    )
}
