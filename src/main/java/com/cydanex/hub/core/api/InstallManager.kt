package com.cydanex.hub.core.api

import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Release
import kotlinx.coroutines.flow.StateFlow

interface InstallManager {
    /** Estado ao vivo de um jogo. */
    fun state(
        gameId: String,
        packageName: String,
        latestVersionCode: Long
    ): StateFlow<InstallState>

    /**
     * Returns nothing, so follow progress and failure through state.
     */
    fun install(
        game: Game,
        release: Release
    )

    fun pause(gameId: String)

    fun resume(gameId: String)

    fun cancel(gameId: String)

    /** Abre o app por pacote. */
    fun open(packageName: String): Boolean

    fun uninstall(packageName: String)

    /** Por padrão não faz nada. */
    fun openData(
        game: Game,
        release: Release
    ) {
    }

    /** Por padrão não faz nada. */
    fun redeem(
        gameId: String,
        code: String,
        releaseId: String? = null
    ) {
    }

    fun refresh()
}
