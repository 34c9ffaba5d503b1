/*
 * Draws the pull-to-refresh indicator inside a box, using the shared pull state together with the
 * view model's refreshing flag.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.cydanex.hub.core.ui.C

internal class PullIndicator(
    private val pull: PullToRefreshState,
    private val vm: CatalogoVm,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope)
    {
        // isRefreshing comes from vm.refreshing, so the spinner keeps showing while that flag is
        // true after the gesture ends. Because align exists only in BoxScope, with(boxScope)
        // supplies that receiver to pin the indicator top-centre.
        PullToRefreshDefaults.Indicator(
            state = pull,
            isRefreshing = vm.refreshing,
            modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) },
            containerColor = C.panelHi,
            color = C.accent,
        )
    }
}
