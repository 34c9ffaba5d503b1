package com.cydanex.hub

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class HubRootToastCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toast.value = value
        // emit suspends for 2600 ms, and a collector takes values one at a time, so the next toast
        // waits.
        delay(2600)
        // dois toasts seguidos não podem apagar um ao outro: só limpa se o
        // mesmo ainda está no ar depois do prazo
        if (toast.value == value) toast.value = null
    }
}
