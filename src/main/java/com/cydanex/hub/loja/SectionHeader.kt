/*
 * Draws a list section title framed by spacers, with the wording chosen from the rank given at
 * construction.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.SectionTitle

internal class SectionHeader(private val rank: Int) {
    @Composable
    operator fun invoke()
    {
        Spacer(Modifier.height(16.dp))
        // Any positive rank, such as 1, selects the plan title. Zero or a negative rank selects
        // the general title.
        SectionTitle(if (rank > 0) "Liberados no seu plano" else "Disponíveis para você")
        Spacer(Modifier.height(12.dp))
    }
}
