/*
 * Builds a game's screenshots section: a title, a 12 dp gap, then a horizontally scrolling row
 * with one ItemGaleria per screenshot. The caller's width and galleryIndex state go unchanged to
 * every entry, along with that entry's index.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.SectionTitle

@Composable
fun LazyItemScope.CapturasItem(
  modifier: Modifier,
  game: Game,
  width: Dp,
  galleryIndex: MutableIntState
) {
  // The column starts from a fresh Modifier, so the caller's modifier reaches only the section
  // title, not this 28 dp outer padding.
  Column(
    modifier = Modifier.padding(top = 28.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    SectionTitle("Capturas", modifier)
    Spacer(Modifier.height(12.dp))
    // The 16 dp side padding scrolls with the content, and entries sit 10 dp apart. An empty
    // screenshot list leaves only the title and gap.
    LazyRow(
      contentPadding = PaddingValues(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // Each screenshot opens the gallery at its own position.
      itemsIndexed(game.screenshots) { index, _ ->
        ItemGaleria(game.screenshots, width, galleryIndex, game, index)
      }
    }
  }
}
