package com.cydanex.hub.conta

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.C

// Conteúdo do cartão de benefícios da tela de perfil: cada item separado por um espaço de 14dp
internal val beneficiosCardContent: @Composable ColumnScope.() -> Unit = {
    Beneficio(Icons.Rounded.Palette, C.accent, "Perfil do seu jeito", "Foto, capa, cor e jogo favorito.")
    Spacer(modifier = Modifier.height(14.dp))
    Beneficio(Icons.Rounded.Star, C.gold, "Avalie os jogos", "Dê estrelas e conte o que achou.")
    Spacer(modifier = Modifier.height(14.dp))
    Beneficio(Icons.Rounded.BugReport, C.accent2, "Relate bugs", "Mande o log e a foto do problema.")
    Spacer(modifier = Modifier.height(14.dp))
    Beneficio(Icons.Rounded.EmojiEvents, C.hot, "Suba de nível", "Ganhe XP, selos e conquistas.")
    Spacer(modifier = Modifier.height(14.dp))
    Beneficio(Icons.Rounded.WorkspacePremium, C.gold, "Assine por Pix", "Jogue as versões beta e alpha antes.")
}
