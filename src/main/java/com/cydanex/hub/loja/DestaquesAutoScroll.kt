/*
 * Moves a featured-games pager forward every five seconds and wraps back to the first page, until
 * the calling coroutine is cancelled.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.pager.PagerState
import com.cydanex.hub.core.model.GameSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.destaquesAutoScroll(
    pager: PagerState,
    jogos: List<GameSummary>,
) {
    // Snaps to the current page first, so the cycle starts from a settled page and not from a
    // partly dragged offset.
    if (pager.currentPageOffsetFraction != 0f) {
        pager.scrollToPage(pager.currentPage)
    }
    while (true) {
        delay(5_000)
        try {
            // With 3 games, page 2 goes to (2+1)%3 = 0, so jogos must be non-empty.
            pager.animateScrollToPage((pager.currentPage + 1) % jogos.size)
        } catch (e: CancellationException) {
            // Animacao interrompida: segue o ciclo, salvo se a propria coroutine foi cancelada.
            currentCoroutineContext().ensureActive()
        }
    }
}
