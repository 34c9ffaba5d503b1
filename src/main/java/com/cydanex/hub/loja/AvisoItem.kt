/*
 * Shows the given notice text as a lazy list item.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AvisoItem(aviso: String) {
    Aviso(aviso)
}
