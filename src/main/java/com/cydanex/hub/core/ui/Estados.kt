/*
 * Supplies the standard screen states: empty, error with retry, and a centred loading indicator.
 * AsyncContent picks one of them from an AsyncHandle's current state. It passes the handle's
 * reload as the retry action and hands the loaded data to the caller's content.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Estado vazio: título, mensagem e uma ação opcional. */
@Composable
fun EmptyState(title: String? = null, message: String, action: String? = null, onAction: () -> Unit = {}) {
    // Title and action are optional; the message is always shown, centred.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (title != null) Text(title, style = T.h3, textAlign = TextAlign.Center)
        Text(message, style = T.bodyMuted, textAlign = TextAlign.Center)
        if (action != null) GhostButton(action, onAction)
    }
}

/** Erro com "Tentar de novo". */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike EmptyState, this applies the caller's modifier and also centres its items vertically
    // within any extra height.
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(36.dp), tint = C.danger)
        Text(message, style = T.bodyMuted, textAlign = TextAlign.Center)
        // The retry button is always present and only calls onRetry.
        GhostButton("Tentar de novo", onRetry)
    }
}

/** Carregando: indicador no centro. */
@Composable
fun LoadingState() {
    // Fills all the space it is given, so the indicator sits in the middle of whatever area the
    // state is placed in.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = C.accent)
    }
}

/** Mostra carregando / erro (com retry) / [content] conforme o estado de [handle]. */
@Composable
fun <T> AsyncContent(handle: AsyncHandle<T>, content: @Composable (T) -> Unit) {
    // Err shows its message with handle.reload as the retry action. Ok hands its data to content,
    // which is composed only in that case.
    when (val s = handle.state) {
        is Async.Loading -> LoadingState()
        is Async.Err -> ErrorState(s.message, handle.reload)
        is Async.Ok -> content(s.data)
    }
}
