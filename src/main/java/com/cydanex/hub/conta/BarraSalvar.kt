/*
 * Draws the profile editor's save area as a padded column with an error box above a full-width
 * "Salvar" button. The class holds the editor's shared mutable states. Tapping the button passes
 * those states to the top-level salvar function, which also receives salvando and erro. The
 * button's enabled and loading flags are read from the valido, preparando and salvando states on
 * each recomposition.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.PrimaryButton

import kotlinx.coroutines.CoroutineScope

/** Coluna do editor de perfil: caixa de erro e botão "Salvar". */
internal class BarraSalvar(
    private val valido: Boolean, private val focus: FocusManager, private val erro: MutableState<String?>,
    private val scope: CoroutineScope, private val nome: MutableState<String>, private val user: User,
    private val sobrenome: MutableState<String>, private val username: MutableState<String>,
    private val bio: MutableState<String>, private val cor: MutableState<String>,
    private val favorito: MutableState<String?>, private val avatarNovo: MutableState<String?>,
    private val capaNova: MutableState<String?>, private val nav: NavHostController,
    private val accent: Color, private val salvando: MutableState<Boolean>,
    private val preparando: MutableState<TipoFoto?>
) {
    /**
     * Declared as an invoke operator, so an instance is called like a composable function.
     */
    @Composable
    operator fun invoke(coluna: ColumnScope) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // Reading erro.value here makes this column recompose whenever the error message
            // changes.
            ErroBox(erro.value, Modifier.padding(bottom = 10.dp))
            // A ação de salvar só é recriada quando algum dos dados capturados muda
            val salvar = remember(valido, focus, erro, scope, nome, user, sobrenome, username, bio, cor, favorito,
                    avatarNovo, capaNova, nav) {
                { salvar(valido, focus, scope, salvando, erro, nav, nome, user, sobrenome, username, bio,
                        cor, favorito, avatarNovo, capaNova) }
            }
            // The button is enabled only when the form is valid and no photo is being prepared;
            // for example, valido true with preparando set to a TipoFoto disables it. The loading
            // flag comes from salvando, and the colors come from accent.
            PrimaryButton("Salvar", salvar, Modifier.fillMaxWidth(), Icons.Rounded.Check,
                    valido && preparando.value == null, salvando.value, pincelDaCor(accent), textoSobre(accent))
        }
    }
}
