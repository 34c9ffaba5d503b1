/*
 * Lazy list item that passes the screen and the column count to Esqueleto.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EsqueletoItem(tela: Tela, columns: Int) {
    Esqueleto(tela, columns)
}
