package com.cydanex.hub.conta

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun salvar(
    valido: Boolean, focus: FocusManager,
    scope: CoroutineScope,
    salvando: MutableState<Boolean>, erro: MutableState<String>,
    nav: NavHostController, nome: MutableState<String>, user: User,
    sobrenome: MutableState<String>, username: MutableState<String>,
    bio: MutableState<String>, cor: MutableState<String>,
    favorito: MutableState<String>, avatarNovo: MutableState<String>,
    capaNova: MutableState<String>
) {
    // Invalid input only drops focus, and nothing is launched.
    if (!valido) { focus.clearFocus(); return }
    focus.clearFocus()
    // Any previous error is cleared before a new attempt.
    salvando.value = true; erro.value = ""
    scope.launch {
        try {
            nav.navigateUp()
        } catch (e: Exception) {
            // An exception without a message shows a fixed text, and finally resets the saving
            // flag either way.
            erro.value = e.message ?: "Não foi possível salvar."
        } finally { salvando.value = false }
    }
}
