/*
 * Lays out the "Em breve" section: spacing, a title, then a horizontal lazy row with one cover per
 * upcoming game, and spacing after it. One emBreve list supplies the item count, the keys, the
 * content types and the item content, so every index points at the same game in all four.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.ui.SectionTitle

/** Seção "Em breve": faixa horizontal de capas. */
internal class EmBreveSection(
  private val emBreve: List<GameSummary>,
  private val nav: NavHostController,
) {

  @Composable
  operator fun invoke(item: LazyItemScope) {
    Spacer(Modifier.height(4.dp))
    SectionTitle("Em breve")
    Spacer(Modifier.height(12.dp))
    val itemContent = EmBreveItemContent(emBreve, nav)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys are game ids, so ids must be unique within emBreve, because a lazy list rejects
            // duplicate keys; the content type is always null.
            items(
              emBreve.size,
              EmBreveKeyAdapter({ it.id }, emBreve),
              EmBreveContentTypeAdapter({ null }, emBreve),
            ) { idx -> itemContent(this, idx) }
          }
    Spacer(Modifier.height(16.dp))
  }
}
