/*
 * Pull-to-refresh indicator pinned to the top centre of the enclosing Box, coloured with C.panelHi
 * and C.accent; each recomposition reads its spinning state from vm.refreshing.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cydanex.hub.core.ui.C

@Composable
internal fun BoxScope.PullRefreshIndicator(pull: PullToRefreshState, vm: CatalogoVm) {
    PullToRefreshDefaults.Indicator(
        state = pull,
        isRefreshing = vm.refreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = C.panelHi,
        color = C.accent,
    )
}
