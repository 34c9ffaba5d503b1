/*
 * Completes a removal by passing the game id straight to apagarArquivos.
 */
package com.cydanex.hub.data

internal fun InstallManagerImpl.concluirApagar(gameId: String) = apagarArquivos(gameId)
