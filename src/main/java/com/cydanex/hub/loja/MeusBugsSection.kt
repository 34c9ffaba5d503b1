/*
 * Draws a tappable card that leads to the user's reported-bugs screen. The card holds a bug icon,
 * a title with a muted subtitle, and a trailing chevron, and a spacer separates it from the
 * content above. Tapping anywhere on the card navigates through the controller given at
 * construction. The section is a callable object, so a caller composes it by invoking it.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.Radius

internal class MeusBugsSection(private val nav: NavHostController) {
    @Composable
    operator fun invoke()
    {
        // The 16dp gap comes before the card, so spacing from the preceding content belongs to
        // this section.
        Spacer(Modifier.height(16.dp))
        // The whole card is the click target and opens the "meus-bugs" route. The shape comes from
        // the shared medium radius.
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = { nav.abrir("meus-bugs") },
            shape = Radius.md,
        ) {
            // Padding sits inside the card, and the 12dp arrangement spaces the icon, the text
            // column and the chevron evenly.
            Row(
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // contentDescription is null, so accessibility services skip this icon and the
                // title text describes the card.
                Icon(Icons.Filled.BugReport, null, tint = C.accent, modifier = Modifier.size(22.dp))
                // weight(1f) gives the text column all the width left after both icons, which
                // pushes the chevron to the far end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Meus bugs reportados", style = MaterialTheme.typography.titleSmall)
                    Text("Acompanhe o status das suas solicitações", style = MaterialTheme.typography.bodySmall, color = C.onMuted)
                }
                Icon(Icons.Filled.ChevronRight, null, tint = C.onMuted)
            }
        }
    }
}
