/*
 * Asks the API for a download ticket for one release, picks a URL from it and hands that URL to
 * the manager's browser opener. It then toasts whatever that call returns, or an error text that
 * depends on the exception type.
 */
package com.cydanex.hub.data

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun abrirVersaoPorLink(game: Game, release: Release, parte: String, impl: InstallManagerImpl) {
    val mensagem = try {
        // Only the part "data" is sent as the last argument; any other part sends null.
        val ticket = Shadow.api.requestDownload(game.id, release.id, null, if (parte == "data") parte else null)
        // An empty parte never matches, so the ticket's externalUrl is used. A part such as "obb"
        // without a non-blank URL of that kind also falls back.
        val url = ticket.parts.firstOrNull { parte.isNotEmpty() && it.kind == parte && it.url.isNotBlank() }?.url
            ?: ticket.externalUrl
        if (!url.isNullOrBlank()) {
            impl.abrirNoNavegador(url)
        } else {
            "Esta versão não tem link de download. Puxe a loja para baixo para atualizar e tente de novo."
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation never ends in a toast.
        throw e
    } catch (e: ApiException) {
        e.message ?: "O servidor recusou o pedido. Tente de novo."
    } catch (e: IOException) {
        "Sem conexão. Confira a internet e toque em Baixar de novo."
    } catch (e: Exception) {
        "Não foi possível abrir o link de download. Tente de novo."
    }
    Shadow.toast(mensagem)
}
