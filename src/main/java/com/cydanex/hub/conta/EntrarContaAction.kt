/*
 * Wraps the sign-in screen's focus manager, coroutine scope, navigation controller and field
 * states into a no-argument function object whose call delegates to entrar.
 */
package com.cydanex.hub.conta

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class EntrarContaAction(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val tentou: MutableState<Boolean>,
    private val carregando: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val senha: MutableState<String>,
    private val erro: MutableState<String?>,
    private val nav: NavHostController,
) : () -> Unit {
    /**
     * Passing the MutableState objects rather than their values lets entrar read the latest email
     * and senha and write tentou, carregando and erro back to the UI.
     */
    override fun invoke() = entrar(
        focus = focus,
        scope = scope,
        tentou = tentou,
        carregando = carregando,
        email = email,
        senha = senha,
        erro = erro,
        nav = nav,
    )
}
