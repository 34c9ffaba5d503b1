/*
 * Lazy list item that shows the plans invitation below a 12 dp gap; when invoked, its callback
 * switches navigation to the "planos" tab.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
internal fun LazyItemScope.ConvitePlanosItem(nav: NavHostController) {
    Spacer(Modifier.height(12.dp))
    ConvitePlanos({ nav.irParaAba("planos") })
}
