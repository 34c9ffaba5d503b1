/*
 * Suspends while animating the given list back to its first item.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyListState

internal class ComunidadeScrollToTop(
  private val list: LazyListState,
) {
  suspend operator fun invoke() { list.animateScrollToItem(0) }
}
