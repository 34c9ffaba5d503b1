package com.cydanex.hub.conta

import androidx.compose.runtime.MutableState

import com.cydanex.hub.core.Shadow

// FUNÇÃO PRINCIPAL: Função "sairDaConta". Ela é chamada quando o usuário confirma a saída da conta. Ela tenta encerrar a sessão, limpa a sessão local se ainda houver login, fecha o diálogo de confirmação, exibe um toast de confirmação e navega de volta à tela anterior.
internal suspend fun sairDaConta(
    nav: androidx.navigation.NavHostController,
    saindo: MutableState<Boolean>,
    confirmarSaida: MutableState<Boolean>
) {
    // The sign-out call runs first, so the local check below sees whatever state it leaves behind.
    tentar { encerrarSessao() }
    // The local session is cleared only if it still reads as logged in, so the exit never depends
    // on encerrarSessao clearing it.
    if (Shadow.session.isLoggedIn) Shadow.session.clear()

    // Both flags are reset before navigating back, so neither the progress state nor the dialog
    // stays set.
    saindo.value = false
    confirmarSaida.value = false
    com.cydanex.hub.core.Shadow.toast("Você saiu da conta.")
    nav.popBackStack()
}

/** Encerra a sessão no servidor (a API também limpa a sessão local). */
internal suspend fun encerrarSessao() = Shadow.api.logout()
