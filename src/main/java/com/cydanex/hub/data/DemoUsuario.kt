package com.cydanex.hub.data

import kotlinx.serialization.Serializable

/**
 * Conta de **demonstração**: guarda os dados do perfil, o plano
 * ([planId]/[planoDesde]/[planoAte]), o aceite dos Termos de Serviço e os
 * catálogos baixados ([baixados]).
 */
@Serializable
data class DemoUsuario(
    val id: String,
    val email: String,
    val senhaHash: String,
    val username: String,
    val firstName: String,
    val lastName: String = "",
    val bio: String = "",
    val avatarArquivo: String? = null,
    val capaArquivo: String? = null,
    val accent: String = "#9B6CFF",
    val favoriteGameId: String? = null,
    val createdAt: Long,
    /** Plano da conta; `free` por padrão. */
    val planId: String = "free",
    /** Quando o plano começou, ou `null`. */
    val planoDesde: Long? = null,
    /** Quando o plano encerra, ou `null`. */
    val planoAte: Long? = null,
    /**
     * Quando os Termos de Serviço foram aceitos nesta conta, e a versão
     * aceita. `null` e 0 enquanto não houver aceite.
     */
    val termoAceitoEm: Long? = null,
    val termoVersao: Int = 0,
    /** Catálogos que o usuário baixou. */
    val baixados: List<String> = emptyList(),
)
