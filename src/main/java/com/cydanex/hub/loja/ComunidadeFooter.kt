/*
 * Draws the last item of the post list in one of three states read from the view model. An error
 * shows its message and a retry button; otherwise, while more pages remain or a fetch runs, a
 * spinner shows; when neither holds, a tiny spacer shows. The error check comes first, so a failed
 * fetch stops the automatic paging until the user retries.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.T

internal class ComunidadeFooter(
  private val vm: ComunidadeVm,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    if (vm.error != null) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(text = vm.error!!, style = T.small)
        Spacer(modifier = Modifier.height(8.dp))
        // Retry resumes paging while more pages remain, and otherwise reloads from the start.
        GhostButton("Tentar de novo", onClick = { if (vm.hasMore) vm.loadMore() else vm.reload() })
      }
    } else if (vm.hasMore || vm.loading) {
      // The effect is keyed on page and loading, so it runs again each time a fetch finishes or
      // the page moves on while the footer stays on screen. This chains page requests until
      // hasMore turns false.
      LaunchedEffect(vm.pagina, vm.loading) { ComunidadeFooterEffect(vm) }
      Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(26.dp),
          color = C.accent,
          strokeWidth = 2.5.dp,
        )
      }
    } else {
      Spacer(modifier = Modifier.height(1.dp))
    }
  }
}

/** O rodapé à vista pede a página seguinte (o [ComunidadeVm.loadMore] ignora se já há busca). */
private fun ComunidadeFooterEffect(vm: ComunidadeVm) = vm.loadMore()
