package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Pill
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.SectionTitle
import com.cydanex.hub.core.ui.T
import kotlin.text.isBlank
import kotlin.text.trim

/** Bloco "Novidades da versão": versão em destaque + notas. */
@Composable
private fun Novidades(release: Release, modifier: Modifier = Modifier, recente: Boolean = false) {
    Column(modifier) {
        SectionTitle("Novidades da versão")
        Spacer(Modifier.height(12.dp))
        GlassCard(Modifier.fillMaxWidth(), shape = Radius.md) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("v${release.versionName}", style = T.h3)
                Pill(channelLabel(release.channel), color = channelColor(release.channel))
                if (recente) Pill("NOVA", color = C.hot)
            }
            Spacer(Modifier.height(4.dp))
            // Date and size appear only when positive, so a zero or negative value drops its part.
            // With both present this reads "date · size"; with one, no separator; with neither, an
            // empty string.
            val sub = listOfNotNull(
                release.publishedAt.takeIf { it > 0 }?.let { Fmt.date(it) },
                release.sizeBytes.takeIf { it > 0 }?.let { Fmt.bytes(it) },
            ).joinToString(" · ")
            // An empty line is skipped rather than left as a blank gap.
            if (sub.isNotEmpty()) Text(sub, style = T.mono.copy(color = C.muted, fontSize = 12.sp))
            Spacer(Modifier.height(10.dp))
            // Whitespace-only notes trim to empty and get the placeholder. The muted colour below
            // keys off the same blank test.
            val notas = release.notes.trim().ifEmpty { "Sem notas para esta versão." }
            Text(notas, style = T.body.copy(
                color = if (release.notes.isBlank()) C.muted else C.fg,
                fontSize = 14.sp, lineHeight = 21.sp))
        }
    }
}
