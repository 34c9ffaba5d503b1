package com.cydanex.hub.loja

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T

@Composable
private fun Sobre(texto: String, root: Modifier) {
    // Expansion uses rememberSaveable so it survives recreation, while the overflow flag stays in
    // plain remember and is measured again by the next layout.
    var expandido by rememberSaveable { mutableStateOf(false) }
    // Só mostra o atalho "Ler mais" se o texto realmente estourar o limite de linhas.
    var estourou by remember { mutableStateOf(false) }

    // animateContentSize animates the height change when the text toggles between 6 lines and the
    // full text.
    Column(
        root.animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Sobre o jogo")
        Spacer(Modifier.height(10.dp))
        // Overflow is only measured while collapsed. Once expanded, the flag keeps its last
        // collapsed value.
        Text(
            text = texto.trim(),
            style = T.body.copy(color = C.fg.copy(alpha = 0.9f)),
            maxLines = if (expandido) Int.MAX_VALUE else 6,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expandido) estourou = it.hasVisualOverflow },
        )
        // Checking expandido too keeps "Ler menos" visible after expanding, even though no
        // overflow is measured then.
        if (estourou || expandido) {
            val alternar = { expandido = !expandido }
            // The 44dp minimum height and the 12dp vertical padding inside clickable enlarge the
            // tap area beyond the label's own size.
            Text(
                text = if (expandido) "Ler menos" else "Ler mais",
                style = T.label.copy(color = C.accent2),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .heightIn(min = 44.dp)
                    .clip(Radius.sm)
                    .clickable(
                        role = Role.Button,
                        onClick = alternar,
                    )
                    .padding(horizontal = 2.dp, vertical = 12.dp),
            )
        }
    }
}

/** Escolhe um ícone representativo a partir do texto do destaque. */
private fun iconeDestaque(texto: String): ImageVector {
    // Locale.ROOT keeps the lowercasing independent of the device locale.
    val t = texto.lowercase(java.util.Locale.ROOT)
    // The first match wins, so order matters. "Salve seu progresso em 1080p" gets Save, not
    // AspectRatio.
    return when {
        listOf("fps", "desempenho", "rápid", "fluido", "nativo").any { t.contains(it) } -> Icons.Rounded.Speed
        listOf("controle", "gamepad", "toque", "botões").any { t.contains(it) } -> Icons.Rounded.SportsEsports
        listOf("save", "salv", "progresso").any { t.contains(it) } -> Icons.Rounded.Save
        listOf("resolu", "tela", "widescreen", "720", "1080", "4k").any { t.contains(it) } -> Icons.Rounded.AspectRatio
        listOf("som", "áudio", "audio", "dublag", "música").any { t.contains(it) } -> Icons.AutoMirrored.Rounded.VolumeUp
        listOf("legenda", "portugu", "idioma", "tradu").any { t.contains(it) } -> Icons.Rounded.Translate
        listOf("online", "multiplayer", "jogadores", "versus").any { t.contains(it) } -> Icons.Rounded.Groups
        listOf("baixa", "download", "dados", "atualiza").any { t.contains(it) } -> Icons.Rounded.CloudDownload
        else -> Icons.Rounded.AutoAwesome
    }
}
