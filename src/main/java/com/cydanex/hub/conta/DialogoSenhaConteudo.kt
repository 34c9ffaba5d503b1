/*
 * Renders the password-change dialog body from state the caller owns: three masked fields write
 * into the atual, nova and confirma holders, and any edit resets the shared erro message.
 * Per-field error texts and the valido flag arrive already computed, so this composable only shows
 * them and passes valido on to trocarSenha. The keyboard Go action on the last field and the
 * primary button make the same trocarSenha call. While carregando is true, all fields and the
 * cancel button are disabled.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.ShadowField

// FUNÇÃO PRINCIPAL: Função "DialogoSenhaConteudo". Ela define o conteúdo visual do diálogo de alteração de senha. Ela cria uma coluna com três campos de texto: a senha atual, a nova senha e a confirmação da nova senha. Cada campo usa o componente "ShadowField". Ela também inclui um botão de confirmar e um botão de cancelar, exibindo as mensagens de erro quando necessário.
@Composable
internal fun ColumnScope.DialogoSenhaConteudo(
    atual: MutableState<String>,
    erro: MutableState<String?>,
    atualErro: String?,
    proximo: KeyboardActions,
    nova: MutableState<String>,
    novaErro: String?,
    confirma: MutableState<String>,
    confirmaErro: String?,
    tentou: MutableState<Boolean>,
    valido: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    onFechar: () -> Unit,
    carregando: MutableState<Boolean>
) {
    // imePadding lifts the column above the on-screen keyboard, so the lower field and buttons
    // stay reachable while typing.
    Column(modifier = Modifier.imePadding()) {
        // Clearing erro on each keystroke hides a message from an earlier attempt as soon as the
        // user edits; atualErro comes from the caller and is not reset here.
        ShadowField(
            value = atual.value,
            onValueChange = { valor ->
                atual.value = valor
                erro.value = null
            },
            label = "Senha atual",
            isPassword = true,
            error = atualErro,
            enabled = !carregando.value,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            keyboardActions = proximo
        )
        Spacer(Modifier.height(8.dp))
        // Shares the proximo actions with the first field, so pressing Next behaves the same from
        // either.
        ShadowField(
            value = nova.value,
            onValueChange = { valor ->
                nova.value = valor
                erro.value = null
            },
            label = "Senha nova",
            isPassword = true,
            error = novaErro,
            enabled = !carregando.value,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            keyboardActions = proximo
        )
        Spacer(Modifier.height(8.dp))
        // onGo fires only because imeAction is ImeAction.Go; switching to another action such as
        // Done would stop the Go callback from submitting.
        ShadowField(
            value = confirma.value,
            onValueChange = { valor ->
                confirma.value = valor
                erro.value = null
            },
            label = "Confirmar senha nova",
            isPassword = true,
            error = confirmaErro,
            enabled = !carregando.value,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { trocarSenha(valido, scope, tentou, carregando, erro, onFechar, atual, nova) })
        )
        Spacer(Modifier.height(10.dp))
        // Shows the general erro message, which is separate from the per-field errors.
        ErroBox(erro.value)
        Spacer(Modifier.height(10.dp))
        // Its onClick passes the same arguments as onGo above, so change both together if
        // trocarSenha's parameters change.
        PrimaryButton(
            text = "Trocar senha",
            onClick = { trocarSenha(valido, scope, tentou, carregando, erro, onFechar, atual, nova) },
            modifier = Modifier.fillMaxWidth(),
            loading = carregando.value
        )
        Spacer(Modifier.height(8.dp))
        // Cancel calls onFechar directly and leaves the typed values unchanged.
        GhostButton(text = "Cancelar", onClick = onFechar, modifier = Modifier.fillMaxWidth(), enabled = !carregando.value)
    }
}
