/*
 * Builds the account rows of a settings column from the user passed in. With no user, there is one
 * row that navigates to "entrar". Otherwise there are e-mail, change-password and sign-out rows
 * separated by dividers. The two MutableState flags belong to the caller, and this class only ever
 * sets them to true, never back to false.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.C

/** Grupo da conta — entrar/e-mail, trocar senha, sair. */
internal class AjustesContaColumn(
    private val user: User?,
    private val nav: NavHostController,
    private val trocarSenha: MutableState<Boolean>,
    private val confirmarSaida: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (user == null) {
            Linha(Icons.Rounded.Person, "Entrar", texto = "Entre ou crie sua conta",
                onClick = remember(nav) { { nav.navigate("entrar") } })
        } else {
            // Falls back to the username prefixed with @ when email is null; for example, username
            // "ana" with no email shows "@ana". An empty email string is shown as is. No click
            // handler is passed.
            Linha(Icons.Rounded.AlternateEmail, "E-mail", texto = user.email ?: "@${user.username}",
                onClick = null)
            Divisor()
            Linha(Icons.Rounded.Lock, "Trocar senha", texto = "Use uma senha com 8 ou mais caracteres",
                onClick = remember(trocarSenha) { { trocarSenha.value = true } })
            Divisor()
            Linha(Icons.AutoMirrored.Rounded.Logout, "Sair da conta", texto = null,
                cor = C.danger,
                onClick = remember(confirmarSaida) { { confirmarSaida.value = true } })
        }
    }
}
