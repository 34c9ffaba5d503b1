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
  selecionada: Release?
) {
  // selecionada may be null and is passed on unchanged. The third argument is always true here.
  Novidades(selecionada, modifier.padding(top = 28.dp), true)
}
