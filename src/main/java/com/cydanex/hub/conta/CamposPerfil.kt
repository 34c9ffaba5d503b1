/*
 * Lays out the editable profile fields (name, surname, username and bio) and a color palette in
 * one padded column inside the caller's column. All values live in MutableState objects owned by
 * the caller. Each field writes its new text straight back into its state, so the caller reads the
 * edited values from those same objects. The caller also passes in the validation messages for
 * name and username. The salvando flag is only read here, never set, and accent colors only the
 * section headings.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.cydanex.hub.core.ui.Eyebrow
import com.cydanex.hub.core.ui.ShadowField

/** Campos de identidade (nome, usuário, bio, cor do perfil). */
@Composable
internal fun ColumnScope.CamposPerfil(
    focus: FocusManager,
    nome: MutableState<String>,
    nomeErro: String?,
    sobrenome: MutableState<String>,
    username: MutableState<String>,
    usernameErro: String?,
    bio: MutableState<String>,
    accent: Color,
    cor: MutableState<String>,
    salvando: MutableState<Boolean>
) {
    // The 16dp horizontal padding applies to every field and heading below, since all of them are
    // children of this inner Column.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp)
    ) {
        Spacer(Modifier.height(20.dp))

        // Shared by nome, sobrenome and username: pressing Next moves focus downward, so the order
        // of fields in this column decides where the cursor goes next.
        val nextAction: KeyboardActions =
            KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) })

        // Every field is disabled while salvando is true, so values cannot be edited
        // during a save.
        ShadowField(
            value = nome.value,
            onValueChange = { novo -> nome.value = novo },
            label = "Nome",
            leadingIcon = Icons.Rounded.Person,
            error = nomeErro,
            maxLength = 40,
            enabled = !salvando.value,
            keyboardOptions = KeyboardOptions(KeyboardCapitalization.Words, imeAction = ImeAction.Next),
            keyboardActions = nextAction
        )
        Spacer(Modifier.height(10.dp))

        // No error is passed for sobrenome, so no validation message is shown for it here.
        ShadowField(
            value = sobrenome.value,
            onValueChange = { novo -> sobrenome.value = novo },
            label = "Sobrenome",
            leadingIcon = Icons.Rounded.Person,
            maxLength = 40,
            enabled = !salvando.value,
            keyboardOptions = KeyboardOptions(KeyboardCapitalization.Words, imeAction = ImeAction.Next),
            keyboardActions = nextAction
        )
        // In the username field below, input is lowercased before filtering, so "Ana_Lú 7" becomes
        // "ana_lú 7" and then "ana_l7"; non-ASCII letters are dropped even after lowercasing.
        Spacer(Modifier.height(10.dp))

        // Só letras minúsculas ASCII, dígitos e '_'
        ShadowField(
            value = username.value,
            onValueChange = { novo -> username.value = novo.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' } },
            label = "Nome de usuário",
            leadingIcon = Icons.Rounded.AlternateEmail,
            error = usernameErro,
            enabled = !salvando.value,
            keyboardOptions = KeyboardOptions(KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
            keyboardActions = nextAction,
            maxLength = 20
        )
        Spacer(Modifier.height(10.dp))

        // Bio sets no ImeAction or keyboardActions, so the Next chain ends at username; it is
        // multi-line with at least three visible lines and maxLength 200.
        ShadowField(
            value = bio.value,
            onValueChange = { novo -> bio.value = novo },
            label = "Bio",
            placeholder = "Conte um pouco sobre você",
            enabled = !salvando.value,
            singleLine = false,
            minLines = 3,
            maxLength = 200,
            keyboardOptions = KeyboardOptions(KeyboardCapitalization.Sentences)
        )

        Spacer(Modifier.height(18.dp))
        Eyebrow("Cor do perfil", color = accent)
        Spacer(Modifier.height(10.dp))
        // Paleta reads and writes cor directly. atual is the stored color string.
        Paleta(atual = cor.value, onEscolher = { mudarCor -> cor.value = mudarCor })

        Spacer(Modifier.height(22.dp))
        // The column ends on this heading and its spacer; nothing else is placed under it here.
        Eyebrow("Jogo favorito", color = accent)
        Spacer(Modifier.height(10.dp))
    }
}
