package com.cydanex.hub.loja

import androidx.compose.ui.unit.Dp

/**
 * Dimensões de layout derivadas da tela do aparelho.
 */
data class Tela(
    /** Largura útil no corpo principal. */
    val side: Dp,
    /** Largura da janela pop-out. */
    val width: Dp,
    /** Altura da janela pop-out. */
    val height: Dp,
)
