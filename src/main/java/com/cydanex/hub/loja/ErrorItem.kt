/*
 * Lazy list item for a failed load: shows the error message in a 420 dp tall area, with a retry
 * that calls vm.load().
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.ErrorState

@Composable
internal fun LazyItemScope.ErrorItem(state: Async<List<GameSummary>>, vm: CatalogoVm) {
    // state must be Async.Err, because any other variant makes the cast throw.
    ErrorState((state as Async.Err).message, { vm.load() }, Modifier.height(420.dp))
}
