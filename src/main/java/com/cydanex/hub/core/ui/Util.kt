/*
 * Runs suspend work from Compose and turns failures into user-facing text. rememberAsync keeps an
 * Async state and a reload counter, both keyed on the caller's keys. Bumping the counter restarts
 * the effect, and any error becomes a message through userMessage.
 */
package com.cydanex.hub.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cydanex.hub.core.api.ApiException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/** Mensagem amigável pra exibir ao usuário. */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "Algo deu errado."
    is IOException -> "Sem conexão. Confira a internet e tente de novo."
    else -> message ?: "Algo deu errado."
}

/**
 * Executa [block] uma vez por mudança de [keys] e devolve o estado + ação de
 * retry.
 */
@Composable
fun <T> rememberAsync(vararg keys: Any?, block: suspend () -> T): AsyncHandle<T> {
    // The state is recreated as Loading whenever the keys change.
    val state = remember(*keys) { mutableStateOf<Async<T>>(Async.Loading) }
    var reloadKey by remember(*keys) { mutableIntStateOf(0) }

    LaunchedEffect(reloadKey, *keys) {
        // On a reload after a success, the old Ok value stays on screen instead of flashing
        // Loading.
        if (state.value !is Async.Ok) state.value = Async.Loading
        try {
            state.value = Async.Ok(block())
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled effect, from a key change or leaving composition, is
            // not shown as an error.
            throw e
        } catch (e: Throwable) {
            state.value = Async.Err(e.userMessage())
        }
    }

    // Calling reload moves reloadKey from 0 to 1, for example, which relaunches the
    // LaunchedEffect.
    return AsyncHandle(
        state = state.value,
        reload = { reloadKey++ },
    )
}

/** Localização de exibição. */
val PT_BR = Locale("pt", "BR")
