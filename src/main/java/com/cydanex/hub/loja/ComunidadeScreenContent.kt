/*
 * Renders the community board screen as a top bar, a middle area that picks a loading, empty, list
 * or error state, and a composer footer below once vm.pagina is above zero. The posts shown come
 * in as the separate `visiveis` list, while `vm.items`, `vm.loading` and `vm.error` only decide
 * which state appears. Draft text, the posts awaiting delete or report, and the scroll position
 * live in state owned by the caller, so this content only reads and writes them.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.EmptyState
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.LoadingState
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// COMUNIDADE - mural da galera sobre os jogos. Topo, lista de postagens e, com a página carregada,
// o rodapé para escrever uma nova postagem.
@Composable
internal fun BoxScope.ComunidadeScreenContent(
    nav: NavHostController,
    vm: ComunidadeVm,
    textoState: MutableState<String>,
    scope: CoroutineScope,
    listState: LazyListState,
    tela: Tela,
    visiveis: List<CommunityPost>,
    titulo: String,
    paraApagarState: MutableState<CommunityPost?>,
    paraDenunciarState: MutableState<CommunityPost?>,
    userState: State<User?>,
) {
    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding().lateraisSeguras(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar(
            title = "Comunidade",
            onBack = { nav.popBackStack() }
        )
        // The weight gives this box all height left after the top bar and footer, which keeps the
        // footer pinned to the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner replaces the list only while nothing has loaded yet; once items exist,
            // later loads keep the list on screen.
            if (vm.items.isEmpty() && vm.loading) {
                LoadingState()
            } else if (vm.items.isNotEmpty() || vm.error == null) {
                // This tests `visiveis` rather than `vm.items`, so an empty `visiveis` shows the
                // empty state even if `vm.items` has entries.
                if (visiveis.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyState(
                            title = "Ninguém escreveu ainda",
                            message = "Seja o primeiro: conte como o jogo está rodando no seu aparelho ou tire uma dúvida com a galera."
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = tela.side + 16.dp,
                            top = 4.dp,
                            end = tela.side + 16.dp,
                            bottom = 16.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The header sits inside the list so it scrolls with the posts, and the
                        // keys "topo" and "fim" must not equal any post id, since LazyColumn needs
                        // unique keys.
                        item(key = "topo") {
                            ComunidadeTopo(titulo, vm)
                        }
                        // Keying by post id keeps each row's state tied to its post when the list
                        // shifts.
                        items(
                            count = visiveis.size,
                            key = { i: Int -> visiveis[i].id }
                        ) { idx: Int ->
                            ComunidadeItemContent(
                                visiveis, nav, vm,
                                paraApagarState, paraDenunciarState,
                            )(this, idx)
                        }
                        item(key = "fim") {
                            ComunidadeFooter(vm)(this)
                        }
                    }
                }
            } else {
                // The `!!` holds here because this branch runs only when items are empty and
                // `vm.error` is non-null.
                ErrorState(vm.error!!, onRetry = { vm.reload() })
            }
        }
        if (vm.pagina > 0) {
            RodapeEscrever(
                user = userState.value,
                texto = textoState.value,
                onTexto = { textoState.value = it },
                dica = "Escreva para a comunidade",
                enviando = vm.enviando,
                onEnviar = {
                    vm.enviar(textoState.value) {
                        // This runs in the callback handed to `vm.enviar`, so the draft is cleared
                        // only when that callback is invoked.
                        textoState.value = ""
                        // `animateScrollToItem` suspends, so it needs a coroutine from `scope`;
                        // index 0 is the "topo" header.
                        scope.launch {
                            listState.animateScrollToItem(0)
                        }
                    }
                },
                onEntrar = { nav.abrir("entrar") },
                recuo = tela.side
            )
        }
    }
}

/** Cabeçalho da lista: o nome do jogo (quando conhecido) e quantas mensagens o mural tem. */
@Composable
internal fun ComunidadeTopo(titulo: String, vm: ComunidadeVm) {
    Column {
        // A blank title is skipped, leaving only the message count line.
        if (titulo.isNotBlank()) {
            Text(titulo, style = T.h3, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(fmtMensagens(vm.total), style = T.small)
    }
}
