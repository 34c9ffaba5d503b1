package com.cydanex.hub.conta

/**
 * Sinal de uso único: [pedir] marca, [consumir] devolve e limpa.
 */
object IntlAtalho {
    /**
     * Several pedir calls before consumir still yield a single true.
     */
    private var pedido = false

    fun pedir() { pedido = true }

    /** True uma única vez depois de [pedir] — quem abre a aba consome. */
    fun consumir(): Boolean {
        val r = pedido
        pedido = false
        return r
    }
}
