/*
 * Renders the links group from the current state of an AsyncHandle holding the AppConfig. It shows
 * a loading text, an error message with a retry button wired to the handle's reload, or one row
 * per usable link. Rows come only from non-blank YouTube, Telegram and support URLs, in that fixed
 * order. A fallback text appears when none qualify. Each row's click calls ctx.abrirLink with its
 * own URL.
 */
package com.cydanex.hub.conta

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.AsyncHandle
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.T

/**
 * Grupo "Links" — YouTube/Telegram/Suporte vindos da configuração do app.
 * Cada um abre no navegador; o trailing é um OpenInNew. Links ausentes ou
 * em branco simplesmente não aparecem. Estado de carregando/erro vem do
 * AsyncHandle.
 */
internal class AjustesLinksColumn(
    private val config: AsyncHandle<AppConfig>,
    private val ctx: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        // c is smart-cast inside each branch, so message and data can be read directly.
        when (val c = config.state) {
            is Async.Loading -> {
                Text("Carregando os links...", style = T.small,
                    modifier = Modifier.padding(16.dp))
            }
            is Async.Err -> {
                Column(Modifier.padding(16.dp)) {
                    Text(c.message, style = T.bodyMuted)
                    Spacer(Modifier.height(10.dp))
                    // Hands config.reload over as the click action; what happens to state on retry
                    // is decided by the handle.
                    GhostButton("Tentar de novo", config.reload)
                }
            }
            is Async.Ok -> {
                // A URL is kept only if it is non-null and not blank, so "  " is dropped like
                // null. For example, with only telegramUrl and supportUrl set, this gives two
                // triples: Telegram, then Suporte.
                val links = listOfNotNull(
                    c.data.youtubeUrl?.takeIf { it.isNotBlank() }?.let {
                        Triple(Icons.Rounded.PlayCircle, "Canal no YouTube", it) },
                    c.data.telegramUrl?.takeIf { it.isNotBlank() }?.let {
                        Triple(Icons.AutoMirrored.Rounded.Send, "Grupo no Telegram", it) },
                    c.data.supportUrl?.takeIf { it.isNotBlank() }?.let {
                        Triple(Icons.Rounded.SupportAgent, "Suporte", it) },
                )
                if (links.isEmpty()) {
                    Text("Nenhum link disponível no momento.", style = T.small,
                        modifier = Modifier.padding(16.dp))
                }
                links.forEachIndexed { i, (icon, titulo, url) ->
                    if (i > 0) Divisor()
                    Linha(icon, titulo, texto = "Abre no navegador",
                        seta = Icons.AutoMirrored.Rounded.OpenInNew,
                        onClick = remember(ctx, url) { { ctx.abrirLink(url) } })
                }
            }
        }
    }
}
