package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T

// --- Seção da comunidade --------------------------------------------------------------------

/** Prévia da comunidade: até três mensagens em dia e um atalho para a comunidade completa. */
@Composable
private fun SecaoComunidade(
    page: CommunityPage?,
    onVerTudo: () -> Unit,
    onPostClick: (String) -> Unit,
    onAuthorClick: (String) -> Unit,
    modifier: Modifier
) {
    // A null page yields an empty list, so nothing is previewed. At most three posts are shown.
    val preview = ComunidadeMemoria.emDia(page?.posts.orEmpty()).take(3)
    // A null page never counts as empty, so it keeps the generic invite and the ghost button.
    val vazio = page != null && preview.isEmpty()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        // The "Ver tudo" action appears only when at least one post is previewed.
        SectionTitle(
            "Comunidade",
            action = if (preview.isNotEmpty()) "Ver tudo" else null,
            onAction = onVerTudo
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = when {
                page == null -> "Converse com quem também joga."
                vazio -> "Nenhuma mensagem ainda. Conte como o jogo roda no seu aparelho."
                else -> fmtMensagens(maxOf(page.total, preview.size))
            },
            style = T.small
        )
        preview.forEach {
            Spacer(Modifier.height(12.dp))
            MensagemCard(
                post = it,
                maxLines = 4,
                onClick = { onPostClick(it.id) },
                onAuthorClick = { onAuthorClick(it.author.id) }
            )
        }
        Spacer(Modifier.height(12.dp))
        // The stronger call-to-action appears only for a page with nothing to preview.
        if (vazio) {
            PrimaryButton(
                text = "Seja o primeiro a escrever",
                onClick = onVerTudo,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Forum,
                height = 48.dp
            )
        } else {
            GhostButton(
                text = "Ver a comunidade",
                onClick = onVerTudo,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Forum
            )
        }
    }
}
