package com.cydanex.hub.data

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Espera o trabalho anterior terminar e apaga os arquivos, sem ser interrompido por cancelamento.
internal suspend fun InstallManagerImpl.cancelarAguardando(anterior: Job?, gameId: String) {
    // NonCancellable lets the join and the file deletion finish even if the caller is cancelled
    // midway.
    withContext(NonCancellable) {
        anterior?.join()
        apagarArquivos(gameId)
    }
}
