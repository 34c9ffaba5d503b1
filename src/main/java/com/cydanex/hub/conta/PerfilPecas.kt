/*
 * Stateless composables and helpers that draw the parts of a user profile from a User and its
 * games, badges and reviews, all tinted by an accent color the caller passes in. None of them
 * holds state; taps go back through the onClick lambdas they receive. The loading skeleton uses
 * the same cover height and 88 dp avatar as the loaded header, so the layout keeps its shape when
 * loading ends. For text color, a background with luminance above 0.5 gets Escuro: white gets dark
 * text and black gets white text.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Badge
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.Avatar
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingStars
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TierBadge
import com.cydanex.hub.core.ui.shimmer

/** Altura visível da capa do perfil (abaixo da barra de status). */
internal val ALTURA_CAPA = 180.dp

/** Cor de texto legível sobre [cor]: escura nos fundos claros, branca nos escuros. */
internal fun textoSobre(cor: Color): Color = if (cor.luminance() > 0.5f) Escuro else Color.White

/** Pincel do botão na cor de destaque do perfil. */
internal fun pincelDaCor(accent: Color): Brush = SolidColor(accent)

/** Botão redondo escurecido, para ficar legível sobre qualquer capa. */
@Composable
internal fun BotaoSobreCapa(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // The clip comes before background and clickable, so the dimmed fill and the press ripple both
    // follow the circle. Role.Button tells accessibility services that the box acts as a button.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // desc is the icon's content description, which is the only label this button exposes.
        Icon(icon, desc, Modifier.size(22.dp), tint = Color.White)
    }
}

/** Capa do perfil; sem foto, um degradê do acento para o fundo. */
@Composable
internal fun CapaPerfil(url: String?, accent: Color, modifier: Modifier = Modifier) {
    // The gradient is the Box's background, so it is drawn beneath the image and is all that shows
    // when url is null.
    Box(modifier.background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.55f), C.bg)))) {
        // A null contentDescription leaves the cover out of accessibility output as decoration.
        if (url != null) NetImage(url, Modifier.fillMaxSize(), contentDescription = null)
    }
}

/** Esqueleto do perfil enquanto ele carrega. */
@Composable
internal fun PerfilCarregando() {
    Column(Modifier.fillMaxSize()) {
        // The placeholder sizes match the loaded profile: ALTURA_CAPA for the cover, an 88 dp
        // circle like the avatar in Identidade, and a bar at 60% of the width for the name.
        Box(Modifier.fillMaxWidth().height(ALTURA_CAPA).background(C.panel).shimmer())
        Column(Modifier.padding(16.dp)) {
            Box(Modifier.size(88.dp).clip(CircleShape).background(C.panel).shimmer())
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth(0.6f).height(24.dp).clip(Radius.sm).background(C.panel).shimmer())
        }
    }
}

/** Foto, nome, @usuário, tier e bio. */
@Composable
internal fun Identidade(user: User, accent: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(user.avatarUrl, user.displayName, 88.dp, user.rank)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the width left after the 88 dp avatar and the 14 dp
        // spacer, so a long name wraps to two lines and then ends in an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(user.displayName, style = T.h1, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("@${user.username}", style = T.small.copy(color = accent))
            Spacer(Modifier.height(6.dp))
            TierBadge(user.rank)
        }
    }
    // isNotBlank hides an empty or whitespace-only bio together with its spacer.
    if (user.bio.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(user.bio, style = T.body)
    }
}

/** Nível e a barra de XP dentro dele (100 XP por nível). */
@Composable
internal fun CartaoNivel(user: User, accent: Color) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Nível ${user.level}", style = T.h2, modifier = Modifier.weight(1f))
            Text("${user.xp}/100 XP", style = T.small)
        }
        Spacer(Modifier.height(10.dp))
        // The filled fraction is xp over 100, so 45 XP fills 0.45 of the track. The lambda form
        // lets the indicator read the value when it draws.
        LinearProgressIndicator(
            progress = { user.xp / 100f },
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(Radius.pill),
            color = accent,
            trackColor = C.line,
        )
    }
}

/** Avaliações, bugs, bugs corrigidos e downloads. */
@Composable
internal fun Numeros(user: User, accent: Color) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row {
            // Each pair becomes one column with weight 1, so the four stats split the width into
            // equal quarters however many digits they have.
            listOf(
                user.stats.reviews to "Avaliações",
                user.stats.bugs to "Bugs",
                user.stats.bugsFixed to "Corrigidos",
                user.stats.downloads to "Downloads",
            ).forEach { (n, rotulo) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$n", style = T.number.copy(color = accent))
                    Text(rotulo, style = T.small)
                }
            }
        }
    }
}

/** Cartão do jogo favorito; toque abre o jogo. */
@Composable
internal fun VitrineFavorito(jogo: GameSummary, accent: Color, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick, borderColor = accent.copy(alpha = 0.5f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // aspectRatio(2f / 3f) on the 64 dp width makes the cover 96 dp tall.
            NetImage(jogo.coverUrl, Modifier.width(64.dp).aspectRatio(2f / 3f).clip(Radius.sm), contentDescription = null)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(jogo.title, style = T.h3)
                // A blank subtitle is skipped instead of leaving an empty line.
                if (jogo.subtitle.isNotBlank()) Text(jogo.subtitle, style = T.small)
            }
        }
    }
}

/** Os selos do usuário, um por linha com a descrição. */
@Composable
internal fun GradeSelos(selos: List<Badge>, accent: Color, proprio: Boolean) {
    // An empty list shows a short notice and returns before the card. proprio true picks the text
    // that speaks to the user and says how to earn badges.
    if (selos.isEmpty()) {
        VazioPequeno(if (proprio) "Você ainda não tem selos. Avalie jogos e relate bugs para ganhar." else "Nenhum selo ainda.")
        return
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each badge is drawn as a Beneficio row with the same trophy icon in the accent
            // color, 14 dp apart.
            selos.forEach { Beneficio(Icons.Rounded.EmojiEvents, accent, it.title, it.description) }
        }
    }
}

/** Linha clicável com ícone, título e subtítulo. */
@Composable
internal fun CartaoLink(icon: ImageVector, cor: Color, titulo: String, sub: String, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted Box takes the remaining width, so the chevron always sits at the right
            // edge.
            Box(Modifier.weight(1f)) { Beneficio(icon, cor, titulo, sub) }
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(22.dp), tint = C.muted)
        }
    }
}

/** Aviso curto de seção vazia. */
@Composable
internal fun VazioPequeno(texto: String) {
    GlassCard(Modifier.fillMaxWidth()) { Text(texto, style = T.bodyMuted) }
}

/** Uma avaliação do usuário: jogo, estrelas, texto e quando; toque abre o jogo. */
@Composable
internal fun CartaoAvaliacao(r: Review, jogo: GameSummary?, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row {
            // With no game, the cover and its spacer are left out and the title falls back to
            // "Jogo".
            if (jogo != null) {
                // 48 dp wide at 2:3 gives a 72 dp-tall cover.
                NetImage(jogo.coverUrl, Modifier.width(48.dp).aspectRatio(2f / 3f).clip(Radius.sm), contentDescription = null)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(jogo?.title ?: "Jogo", style = T.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                RatingStars(r.stars.toFloat())
                if (r.text.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // Long review texts are cut at four lines with an ellipsis.
                    Text(r.text, style = T.body, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(6.dp))
                // The time shown uses updatedAt when present and createdAt otherwise, so an edited
                // review shows when it was last edited.
                Text(Fmt.ago(r.updatedAt ?: r.createdAt), style = T.small)
            }
        }
    }
}
