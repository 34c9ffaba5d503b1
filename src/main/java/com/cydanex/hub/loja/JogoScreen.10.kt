package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.RateReview
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingStars
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T

@Composable
private fun SecaoAvaliacoes(
    game: Game,
    list: List<Review>,
    onAvaliar: () -> Unit, onVerTodas: () -> Unit, onUserClick: (String) -> Unit,
    modifier: Modifier,
) {
    // ─── Avaliações ───
    Column(modifier) {
        SectionTitle(
            title = "Avaliações",
            actionLabel = if (game.rating.count > 0) "Ver todas" else null,
            onAction = onVerTodas,
        )

        Spacer(Modifier.height(12.dp))

        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            shape = Radius.md,
        ) {
            // ── Quadro de Resumo ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.width(104.dp),
                ) {
                    Text(
                        text = if (game.rating.count > 0) {
                            Fmt.rating(game.rating.avg)
                        } else "—",
                        style = T.hero.copy(fontSize = 44.sp, lineHeight = 46.sp),
                    )
                    RatingStars(value = game.rating.avg, size = 15.dp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = fmtAvaliacoes(game.rating.count),
                        maxLines = 1,
                        style = T.small.copy(fontSize = 12.sp),
                    )
                }
                Spacer(Modifier.width(14.dp))
                // Weight gives the histogram whatever width remains after the 104dp column and the
                // 14dp gap.
                Histograma(
                    summary = game.rating,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(14.dp))

            // Both buttons call onAvaliar. Only the label and style change, depending on whether
            // the user has already reviewed.
            if (game.myReview != null) {
                GhostButton(
                    text = "Editar sua avaliação",
                    onClick = onAvaliar,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Edit,
                )
            } else {
                PrimaryButton(
                    text = "Avaliar",
                    onClick = onAvaliar,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.RateReview,
                    height = 48.dp,
                )
            }
        }

        // The user's own review first, then the others, at most three in all
        val reviewsList = (
            listOfNotNull(game.myReview?.copy(mine = true)) +
                list.filter { it.id != game.myReview?.id }
            ).take(3)

        // The spacer comes before each card, so it also separates the first card from the summary.
        reviewsList.forEach { r ->
            Spacer(Modifier.height(12.dp))
            // Keyed on the review and the callback, so each card keeps the same click lambda
            // across recompositions until one of them changes.
            val clickHandler = remember(r, onUserClick) {
                { onUserClick(r.user.id) }
            }
            ReviewCard(review = r, onUserClick = clickHandler, maxLines = 6)
        }

        // The bottom button appears only when the total rating count exceeds the cards shown and
        // at least one card is shown. For example, a count of 5 with 3 cards shows it, while a
        // count of 2 with 2 cards hides it.
        val showVerTodas = game.rating.count > reviewsList.size && reviewsList.isNotEmpty()

        if (showVerTodas) {
            Spacer(Modifier.height(12.dp))
            GhostButton(
                text = "Ver todas as avaliações",
                onClick = onVerTodas,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
