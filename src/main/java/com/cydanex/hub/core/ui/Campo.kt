/*
 * Wraps OutlinedTextField with the app's style, a length cap, an optional show-password toggle and
 * error text. Whether a password is visible is kept in state local to each field; everything else
 * comes from the caller's parameters.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Campo de texto do app. [maxLength] corta o que passar do limite; [isPassword] esconde o
 * texto, com o olho para mostrar. Com [minLines] > 1 o campo vira multilinha.
 */
@Composable
fun ShadowField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    isPassword: Boolean = false,
    error: String? = null,
    maxLength: Int? = null,
    enabled: Boolean = true,
    minLines: Int = 1,
    singleLine: Boolean = minLines == 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Starts false, so a password field opens hidden. The value survives recompositions but not
    // the field leaving the composition, after which the text is hidden again.
    val visivel = remember { mutableStateOf(false) }
    // The cap applies to the whole new value, so with maxLength=10 a 14-character paste reaches
    // the caller as its first 10 characters. A non-null error both marks the field as an error and
    // shows the text below it. singleLine follows minLines, so minLines=3 gives a multi-line field
    // with no line cap. The dots show only while isPassword is true and the toggle is off.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(if (maxLength != null) it.take(maxLength) else it) },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = T.body,
        label = { Text(label) },
        placeholder = if (placeholder != null) { { Text(placeholder) } } else null,
        leadingIcon = if (leadingIcon != null) { { Icon(leadingIcon, null, tint = C.muted) } } else null,
        trailingIcon = if (isPassword) {
            { IconButton(onClick = { visivel.value = !visivel.value }, content = passwordVisibilityIcon(visivel)) }
        } else null,
        supportingText = if (error != null) { { Text(error) } } else null,
        isError = error != null,
        visualTransformation = if (isPassword && !visivel.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = Radius.md,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = C.accent, unfocusedBorderColor = C.line2, cursorColor = C.accent),
    )
}
