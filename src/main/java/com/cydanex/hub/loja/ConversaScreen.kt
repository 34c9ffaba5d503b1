/*
 * Shows one community post with its replies, an indented list below it and a compose bar for
 * answering. A ConversaVm keyed by the post id loads the thread and handles likes and replies, and
 * it reloads whenever the signed-in user changes. While it loads, a spinner shows; on error, an
 * error view with retry shows; on success, the post and replies are shown as ComunidadeMemoria
 * sees them. Cards do not delete or report posts themselves: they store the chosen post in local
 * state, and DialogosMural handles it and then clears that state.
 */
package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.nav.Routes
import com.cydanex.hub.core.ui.Async
import com.cydanex.hub.core.ui.ErrorState
import com.cydanex.hub.core.ui.LoadingState
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import kotlinx.coroutines.launch

/**
 * Conversa — mensagem principal + respostas e caixa "Escreva uma resposta".
 */
@Composable
fun ConversaScreen(nav: NavHostController, postId: String) {
    // The key includes postId, so each thread gets its own view model, and the factory builds it
    // only when no instance exists for that key.
    val vm: ConversaVm =
        viewModel(key = "conversa-$postId") { ConversaVm(postId) }
    val user by Shadow.session.user.collectAsStateWithLifecycle()
    // Keyed on the user id, so the thread is fetched again on login or logout; a signed-out user
    // passes null.
    LaunchedEffect(user?.id) { vm.load(user?.id) }
    LevarAoLogin(nav, vm)
    // Post apagado: volta para a tela anterior.
    val apagada = ComunidadeMemoria.apagada(postId)
    // Keyed on the deletion flag, so the screen closes once when the flag becomes true and does
    // nothing while it stays false.
    LaunchedEffect(apagada) {
        if (apagada) nav.popBackStack()
    }
    val tela = rememberTela()
    val lista = rememberLazyListState()
    val coroutine = rememberCoroutineScope()
    // The draft is kept with rememberSaveable and survives configuration changes; the two targets
    // below use plain remember and are lost.
    var texto by rememberSaveable { mutableStateOf("") }
    // A non-null value here or in paraDenunciar is what opens the matching dialog in
    // DialogosMural.
    var paraApagar by remember { mutableStateOf<CommunityPost?>(null) }
    var paraDenunciar by remember { mutableStateOf<CommunityPost?>(null) }

    ShadowScreen {
        Column(
            modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding().lateraisSeguras(),
        ) {
            TopBar(title = "Conversa", onBack = { nav.popBackStack() })
            // Retry reuses the current user id, as the initial load does.
            when (val estado = vm.estado) {
                is Async.Loading -> LoadingState()
                is Async.Err -> ErrorState(message = estado.message, onRetry = { vm.load(user?.id) })
                is Async.Ok -> {
                    // versões em dia vindas da memória da comunidade
                    val atual = ComunidadeMemoria.atual(estado.data.post)
                    val respostas = ComunidadeMemoria.emDia(estado.data.replies)
                    // weight(1f) gives the list all the height the footer does not use, which
                    // keeps the compose bar at the bottom.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = lista,
                            contentPadding = PaddingValues(start = tela.side + 16.dp, end = tela.side + 16.dp, top = 4.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The fixed keys "principal" and "contagem" put the post at index 0
                            // and the count at index 1, so replies start at index 2.
                            item(key = "principal") {
                                MensagemCard(
                                    atual,
                                    mostrarRespostas = false,
                                    onAutor = { nav.abrir(Routes.usuario(atual.author.id)) },
                                    onCurtir = { vm.curtir(atual) },
                                    onApagar = { paraApagar = atual },
                                    onDenunciar = { paraDenunciar = atual },
                                )
                            }
                            // With no replies this shows an invitation; otherwise fmtRespostas
                            // formats the count.
                            item(key = "contagem") {
                                Text(
                                    if (respostas.isEmpty()) "Nenhuma resposta ainda. Seja o primeiro a responder."
                                    else fmtRespostas(respostas.size),
                                    modifier = Modifier.padding(top = 4.dp),
                                    style = T.small,
                                )
                            }
                            // Keying replies by id keeps each card's state tied to its reply when
                            // the list changes.
                            items(respostas, key = { it.id }) { resposta ->
                                MensagemCard(
                                    resposta,
                                    mostrarRespostas = false,
                                    modifier = Modifier.padding(start = 18.dp),
                                    onAutor = { nav.abrir(Routes.usuario(resposta.author.id)) },
                                    onCurtir = { vm.curtir(resposta) },
                                    onApagar = { paraApagar = resposta },
                                    onDenunciar = { paraDenunciar = resposta },
                                )
                            }
                        }
                    }
                    // After a reply is sent, the draft is cleared and the list scrolls to index
                    // respostas.size + 2. For example, with 3 replies (indices 2 to 4), the new
                    // reply lands at index 5. respostas is the list captured before the new reply
                    // arrived.
                    RodapeEscrever(
                        user = user,
                        texto = texto,
                        onTexto = { texto = it },
                        dica = "Escreva uma resposta",
                        enviando = vm.enviando,
                        onEnviar = { vm.responder(texto) { texto = ""; coroutine.launch { lista.scrollToItem(respostas.size + 2) } } },
                        onEntrar = { nav.abrir("entrar") },
                        recuo = tela.side,
                    )
                }
            }
        }
    }
    // This sits outside the screen column so the dialogs overlay everything. Its callback resets
    // both targets to close whichever dialog is open.
    DialogosMural(vm, paraApagar, paraDenunciar) { paraApagar = null; paraDenunciar = null }
}
