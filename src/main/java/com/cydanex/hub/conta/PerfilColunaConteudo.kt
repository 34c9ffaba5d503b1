/*
 * Builds a user's profile screen in Compose. PerfilConteudo parses the user's accent colour and
 * starts two async loads, one for the user's reviews and one for the game list. It draws a cover
 * with back and settings buttons on top, then builds a PerfilColunaConteudo from these values and
 * renders its Content. Which sections appear depends on whether the profile is the viewer's own,
 * whether there is a favourite game and what state the review load is in.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.AsyncHandle
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.parseColor
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.shimmer

/** Conteúdo do perfil em coluna: identidade, nível, números, jogo favorito, selos,
 *  assinatura (só no próprio perfil) e avaliações recentes. */
private class PerfilColunaConteudo(
    private val user: User, private val accent: Color, private val proprio: Boolean,
    private val nav: NavHostController, private val avaliacoes: AsyncHandle<List<Review>>,
    private val aba: Boolean, private val listaJogos: List<GameSummary>,
) {
    /**
     * Declared as a ColumnScope extension, so a caller must bring an instance into scope with
     * `with`, as PerfilConteudo does. The inner Column adds the 16dp side margin to every section.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Identidade(user, accent)
            Spacer(Modifier.height(16.dp))
            // The edit button is shown only on the viewer's own profile, and it uses the accent
            // both for its gradient and for choosing a readable text colour.
            if (proprio) {
                PrimaryButton(
                    "Editar perfil", { nav.navigate("perfil/editar") },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Edit, gradient = pincelDaCor(accent), contentColor = textoSobre(accent), height = 48.dp)
                Spacer(Modifier.height(16.dp))
            }
            CartaoNivel(user, accent)
            Spacer(Modifier.height(12.dp))
            Numeros(user, accent)
            // The favourite is found by id in the loaded game list. If the id is null, or the list
            // is empty or lacks that game, fav is null and the whole section is skipped, spacers
            // included.
            val fav = user.favoriteGameId?.let { id -> listaJogos.firstOrNull { it.id == id } }
            if (fav != null) {
                Spacer(Modifier.height(22.dp))
                Eyebrow("Jogo favorito", color = accent)
                Spacer(Modifier.height(8.dp))
                VitrineFavorito(fav, accent) { nav.navigate(Routes.jogo(fav.id)) }
            }
            Spacer(Modifier.height(22.dp))
            Eyebrow("Selos e conquistas", color = accent)
            Spacer(Modifier.height(8.dp))
            GradeSelos(user.badges, accent, proprio)
            if (proprio) {
                Spacer(Modifier.height(22.dp))
                Eyebrow("Assinatura", color = accent)
                Spacer(Modifier.height(8.dp))
                val sub = user.subscription
                // All three checks must pass for the plan card. A subscription with status
                // "active" but rank 0 still gets the free-plan card, which sends the user to the
                // "planos" tab.
                if (sub != null && sub.status != "none" && sub.rank > 0) {
                    CartaoSeuPlano(sub, onRenovar = { nav.navigate(Routes.checkout(sub.planId)) })
                } else {
                    CartaoLink(Icons.Rounded.WorkspacePremium, C.gold, "Plano Gratuito", "Assine para jogar as versões beta e alpha antes de todo mundo.") { nav.irParaAba("planos") }
                }
            }
            Spacer(Modifier.height(22.dp))
            Eyebrow("Avaliações recentes", color = accent)
            Spacer(Modifier.height(8.dp))
            // Loading shows two 92dp placeholder boxes, Err shows the message with a retry that
            // calls the handle's reload, and Ok shows either an empty-state text or the review
            // cards.
            when (val s = avaliacoes.state) {
                is Async.Loading -> repeat(2) { Box(Modifier.fillMaxWidth().height(92.dp).clip(Radius.lg).background(C.panel.copy(alpha = 0.7f)).shimmer()); Spacer(Modifier.height(10.dp)) }
                is Async.Err -> GlassCard(Modifier.fillMaxWidth()) { Text(s.message, style = T.bodyMuted); Spacer(Modifier.height(10.dp)); GhostButton("Tentar de novo", avaliacoes.reload) }
                is Async.Ok -> if (s.data.isEmpty()) VazioPequeno(if (proprio) "Você ainda não avaliou nenhum jogo. Avalie um jogo na loja e ganhe XP." else "${user.displayName} ainda não avaliou nenhum jogo.")
                else s.data.sortedByDescending { it.updatedAt ?: it.createdAt }.take(5).forEach { r -> CartaoAvaliacao(r, listaJogos.firstOrNull { it.id == r.gameId }) { nav.navigate(Routes.jogo(r.gameId)) }; Spacer(Modifier.height(10.dp)) }
            }
            Spacer(Modifier.height(24.dp))
            // This Spacer has no content of its own, so its height is just the navigation-bar
            // inset, which keeps the last card clear of the system bar.
            if (!aba) Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Perfil de um usuário: capa no acento dele, voltar (perfil aberto por cima de outra tela) e
 * ajustes (próprio perfil) sobre a capa, e a [PerfilColunaConteudo] abaixo.
 */
@Composable
internal fun PerfilConteudo(user: User, proprio: Boolean, showBack: Boolean, nav: NavHostController) {
    val accent = parseColor(user.accent)
    // Passing user.id to the review load ties it to the user shown, while the game load below
    // takes no key.
    val avaliacoes = rememberAsync(user.id) { Shadow.api.userReviews(user.id) }
    val jogos = rememberAsync { Shadow.api.games() }
    // The cover grows by the status-bar inset, so the button row, which is pushed down by
    // statusBarsPadding, still sits inside the cover image.
    val alturaCapa = ALTURA_CAPA + WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    ShadowScreen(accent = accent) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Box {
                CapaPerfil(user.coverUrl, accent, Modifier.fillMaxWidth().height(alturaCapa))
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 4.dp)) {
                    if (showBack) BotaoSobreCapa(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar") { nav.popBackStack() }
                    Spacer(Modifier.weight(1f))
                    if (proprio) BotaoSobreCapa(Icons.Rounded.Settings, "Ajustes") { nav.navigate(Routes.AJUSTES) }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Sem o voltar, o perfil é a aba (a barra de baixo já cobre o inset de navegação).
            Largura {
                // When the game list has no data, orEmpty turns it into an empty list, so
                // favourite and review-game lookups find nothing until the data arrives.
                with(PerfilColunaConteudo(user, accent, proprio, nav, avaliacoes, !showBack, jogos.data.orEmpty())) { Content() }
            }
        }
    }
}
