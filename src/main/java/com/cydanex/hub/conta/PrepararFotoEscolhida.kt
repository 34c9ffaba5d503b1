package com.cydanex.hub.conta

import android.content.Context
import android.net.Uri

import java.io.File

/** Prepara a foto escolhida (avatar ou capa) a partir da [uri]. */
internal class PrepararFotoEscolhida(private val ctx: Context, private val uri: Uri, private val tipo: TipoFoto) {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend operator fun invoke(): File = prepararFoto(ctx, uri, tipo)
}
