package com.cydanex.hub.conta

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.ProfilePatch
import com.cydanex.hub.core.model.User

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun salvar(
    valido: Boolean, focus: FocusManager,
    scope: CoroutineScope,
    salvando: MutableState<Boolean>, erro: MutableState<String?>,
    nav: NavHostController, nome: MutableState<String>, user: User,
    sobrenome: MutableState<String>, username: MutableState<String>,
    bio: MutableState<String>, cor: MutableState<String>,
    favorito: MutableState<String?>, avatarNovo: MutableState<String?>,
    capaNova: MutableState<String?>
) {
    // Invalid input only drops focus, and nothing is launched.
    if (!valido) { focus.clearFocus(); return }
    focus.clearFocus()
    // Any previous error is cleared before a new attempt.
    salvando.value = true; erro.value = null
    scope.launch {
        try {
            // Só vai o que mudou (null fica como está). Nomes e bio sem os espaços das pontas; a cor
            // comparada sem caixa, então "#9b6cff" contra "#9B6CFF" não conta como mudança.
            val patch = ProfilePatch(
                firstName = nome.value.trim().takeIf { it != user.firstName },
                lastName = sobrenome.value.trim().takeIf { it != user.lastName },
                username = username.value.takeIf { it != user.username },
                bio = bio.value.trim().takeIf { it != user.bio },
                accent = cor.value.takeIf { !it.equals(user.accent, ignoreCase = true) },
                favoriteGameId = favorito.value.takeIf { it != user.favoriteGameId },
            )
            if (patch != ProfilePatch()) Shadow.api.updateProfile(patch)
            // As fotos sobem depois do perfil, cada uma saindo do slot logo após subir: se a capa
            // falhar, tentar de novo manda só a capa.
            avatarNovo.value?.let { File(it).takeIf(File::exists)?.let { f -> Shadow.api.uploadAvatar(f.comoUpload()) } }
            avatarNovo.value = null
            capaNova.value?.let { File(it).takeIf(File::exists)?.let { f -> Shadow.api.uploadCover(f.comoUpload()) } }
            capaNova.value = null
            Shadow.toast("Perfil atualizado.")
            nav.navigateUp()
        } catch (e: Exception) {
            // An exception without a message shows a fixed text, and finally resets the saving
            // flag either way.
            erro.value = e.message ?: "Não foi possível salvar."
        } finally { salvando.value = false }
    }
}
