package com.cydanex.hub.data

import kotlinx.serialization.Serializable

/**
 * Dados de uma tarefa: jogo, versão e pacote, com tamanho e hash opcionais.
 */
@Serializable
data class Tarefa(
    val gameId: String,
    val gameTitle: String,
    val releaseId: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val sizeBytes: Long = 0,
    val sha256: String? = null,
)
