package com.cydanex.hub.conta

/** Dois tipos de foto do perfil, cada um com prefixo e teto de tamanho próprios. */
enum class TipoFoto(val prefixo: String, val maxBytes: Int) {
    /**
     * 2 MiB is 2,097,152 bytes.
     */
    AVATAR("perfil_avatar_", 2 * 1024 * 1024),
    /**
     * 4 MiB is 4,194,304 bytes.
     */
    CAPA("perfil_capa_", 4 * 1024 * 1024),
}
