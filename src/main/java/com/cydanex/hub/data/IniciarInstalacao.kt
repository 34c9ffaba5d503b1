/*
 * Waits for the previous job to finish, then runs the install under this coroutine's own job.
 */
package com.cydanex.hub.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job

internal suspend fun CoroutineScope.iniciarInstalacao(
    anterior: Job?,
    impl: InstallManagerImpl,
    en: InstallManagerImpl.Entrada,
    tarefa: Tarefa,
) {
    anterior?.join()
    impl.executar(en, tarefa, coroutineContext.job)
}
