package com.cydanex.hub.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T

// Lists the game's non-empty details as label/value rows inside a card
@Composable private fun Informacoes(game: Game, modifier: Modifier) {
    // Blank text fields and an updatedAt of zero or less are dropped; the package row is always
    // kept, so the card never renders empty.
    val linhas = listOfNotNull(
        game.developer.takeIf { !it.isBlank() }?.let { "Desenvolvedor" to it },
        game.originalPlatform.takeIf { !it.isBlank() }?.let { "Plataforma original" to it },
        game.genre.takeIf { !it.isBlank() }?.let { "Gênero" to it },
        "Pacote" to game.packageName,
        game.updatedAt.takeIf { it > 0 }?.let { "Atualizado em" to Fmt.date(it) },
    )
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionTitle("Informações"); Spacer(Modifier.height(12.dp))
        GlassCard(Modifier.fillMaxWidth(), radius = Radius.md, padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
            // The divider is drawn only before rows after the first, so no line sits above the
            // first row or below the last.
            linhas.forEachIndexed { i, (k, v) ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Label and value share the width left after the 12dp gap in a 42/58 split.
                    Text(k, style = T.small, modifier = Modifier.weight(0.42f))
                    // The monospace style is chosen by matching the label text, so renaming
                    // "Pacote" above also changes this check.
                    Text(
                        v,
                        style = if (k == "Pacote") T.mono.copy(fontSize = 12.sp)
                                else T.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                        modifier = Modifier.weight(0.58f),
                    )
                }
            }
        }
    }
}
