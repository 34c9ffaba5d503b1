/*
 * Draws one settings row that navigates the given NavHostController to the "termos-vazamento"
 * route when clicked, exposed as a Content composable to call inside a Column.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.cydanex.hub.core.ui.C

/** Grupo do aviso de vazamento — regras das versões beta e alpha. */
internal class AjustesAvisoColumn(
    private val nav: NavHostController,
) {
    @Composable
    fun ColumnScope.Content() {
        // The click lambda is remembered with nav as its key, so recompositions reuse it until the
        // controller instance changes.
        Linha(Icons.Rounded.WarningAmber, "Aviso de vazamento",
            texto = "Regras das versões beta e alpha",
            cor = C.warn,
            onClick = remember(nav) { { nav.navigate("termos-vazamento") } })
    }
}
