package com.cydanex.hub.loja

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.hub.core.model.Release

@Composable
fun LazyItemScope.NovidadesItem(
  modifier: Modifier,
  selecionada: Release
) {
  // The third argument is always true here: this is the recent-release block.
  Novidades(selecionada, modifier.padding(top = 28.dp), true)
}
