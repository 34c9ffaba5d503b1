/*
 * Wraps a sign-up form's validity flag, focus manager, coroutine scope, navigation controller and
 * field states into a no-argument function object that a click handler can call to run criar.
 */
package com.cydanex.hub.conta

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class CadastroCriarAction(
    private val valido: Boolean,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val tentou: MutableState<Boolean>,
    private val carregando: MutableState<Boolean>,
    private val erro: MutableState<String?>,
    private val nav: NavHostController,
    private val email: MutableState<String>,
    private val senha: MutableState<String>,
    private val nome: MutableState<String>,
    private val sobrenome: MutableState<String>,
) : () -> Unit {
    /**
     * The state holders are passed themselves, so criar sees current field values, but valido is a
     * plain Boolean fixed at construction, so a changed validity needs a new instance.
     */
    override fun invoke() = criar(
        valido = valido,
        focus = focus,
        scope = scope,
        tentou = tentou,
        carregando = carregando,
        erro = erro,
        nav = nav,
        email = email,
        senha = senha,
        nome = nome,
        sobrenome = sobrenome,
    )
}
