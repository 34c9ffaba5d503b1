package com.cydanex.hub.data

/**
 * Roda [bloco] sobre o estado do demo carregado e, se houve alteração, regrava o
 * estado. Um único relógio vale para toda a operação.
 */
internal inline fun <R> DemoApi.operarBloco(token: String, bloco: DemoApi.Op.() -> R): R {
    val op = Op(carregar(), System.currentTimeMillis(), token)
    try {
        return op.bloco()
    } finally {
        // This runs even if the block throws, so changes made before the failure are saved.
        if (op.alterado) salvar(op.e)
    }
}
