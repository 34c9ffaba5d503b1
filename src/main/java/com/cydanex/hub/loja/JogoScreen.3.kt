package com.cydanex.hub.loja

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingStars
import com.cydanex.hub.core.ui.T

/** Identidade: capa + título + subtítulo + pills + avaliação. */
@Composable
private fun Identidade(game: Game, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.Top) {
        // At 2:3, the 104dp-wide cover is about 156dp tall.
        NetImage(
            url = game.coverUrl,
            modifier =
                Modifier.width(104.dp).aspectRatio(2f / 3f).clip(Radius.md)
                    .border(1.dp, C.line2, Radius.md),
            contentDescription = "Capa de ${game.title}",
        )
        Spacer(Modifier.width(14.dp))
        // Weight takes the width left after the 104dp cover and 14dp gap, so long titles wrap
        // instead of pushing the cover.
        Column(Modifier.weight(1f)) {
            Text(game.title, style = T.h1, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The 2dp gap is added only with a subtitle, so no stray space remains.
            if (game.subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    game.subtitle,
                    style = T.bodyMuted.copy(fontSize = 14.sp, lineHeight = 19.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            // When no pill applies, the row is empty and both 10dp gaps stack.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Status is compared to exact strings, so at most one status pill shows, and any
                // other value shows none.
                if (game.status == "em_breve") Pill("Em breve", color = C.hot)
                if (game.status == "beta") Pill("Beta", color = C.gold)
                if (game.tag.isNotBlank()) Pill(game.tag)
                if (game.genre.isNotBlank()) Pill(game.genre, color = C.accent)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Average and count are shown only when at least one rating exists; with zero
                // ratings the stars render empty beside a fixed message instead of an average of
                // nothing.
                if (game.rating.count > 0) {
                    Text(Fmt.rating(game.rating.avg), style = T.number.copy(fontSize = 20.sp))
                    Column {
                        RatingStars(game.rating.avg, size = 14.dp)
                        Text(
                            fmtAvaliacoes(game.rating.count),
                            style = T.small.copy(fontSize = 12.sp),
                            maxLines = 1,
                        )
                    }
                } else {
                    RatingStars(0f, size = 14.dp)
                    Text("Sem avaliações ainda", style = T.small.copy(fontSize = 12.sp), maxLines = 1)
                }
            }
        }
    }
}
