package com.cydanex.hub.conta

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Rótulo, cor, ícone e texto que descrevem o status da conta.
 */
internal data class VisualStatus(
    val rotulo: String,
    val cor: Color,
    val icone: ImageVector,
    val texto: String
)
