package com.cydanex.hub.conta

import androidx.compose.runtime.MutableState
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.PortRequest

/**
 * Envio do pedido: jogo e observações vão aparados, a plataforma como está.
 */
suspend fun submeterPedido(
    jogo: MutableState<String>, plataforma: MutableState<String>,
    obs: MutableState<String>,
): PortRequest {
    // The platform goes untrimmed because the pills set it to an exact PLATAFORMAS entry.
    return Shadow.api.submitPortRequest(
        jogo.value.trim(), plataforma.value, obs.value.trim(),
    )
}
